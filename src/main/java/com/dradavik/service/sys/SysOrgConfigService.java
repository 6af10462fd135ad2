/*
 * Manages organization configuration rows and provisions new organizations. The simple methods
 * delegate to SysOrgConfigMapper, and the paged list sets up PageHelper before calling the unpaged
 * list query. addOrg runs in one transaction on the generalTM manager. It checks the license flag
 * and organization count, then copies the source organization's menus under the new orgId and
 * creates a default privilege holding the copied menu ids. It then adds a default department, the
 * admin account with its user info, and the unit, and finally inserts the configuration row
 * itself.
 */
package com.dradavik.service.sys;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.Unit;
import com.dradavik.bean.account.UnitDept;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.account.UserPriv;
import com.dradavik.bean.sys.PageParam;
import com.dradavik.bean.sys.SysMenu;
import com.dradavik.bean.sys.SysOrgConfig;
import com.dradavik.mapper.sys.SysOrgConfigMapper;
import com.dradavik.service.account.AccountService;
import com.dradavik.service.account.UnitDeptService;
import com.dradavik.service.account.UnitService;
import com.dradavik.service.account.UserInfoService;
import com.dradavik.service.account.UserPrivService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.core136.common.SysRunConfig;
import org.core136.common.retdataunit.RetDataBean;
import org.core136.common.retdataunit.RetDataTools;
import org.core136.common.utils.SysTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

@Service
public class SysOrgConfigService {
    @Value("${app.attachpath}")
    private String attachpath;
    @Autowired
    private AccountService accountService;
    @Autowired
    private SysMenuService sysMenuService;
    @Autowired
    private UserPrivService userPrivService;
    @Autowired
    private UnitDeptService unitDeptService;
    @Autowired
    private UserInfoService userInfoService;
    @Autowired
    private UnitService unitService;
    @Autowired
    private SysOrgConfigMapper sysOrgConfigMapper;

    public int insertSysOrgConfig(SysOrgConfig sysOrgConfig) {
        return sysOrgConfigMapper.insert(sysOrgConfig);
    }

    public int deleteSysOrgConfig(SysOrgConfig sysOrgConfig) {
        return sysOrgConfigMapper.delete(sysOrgConfig);
    }

    public int updateSysOrgConfig(Example example, SysOrgConfig sysOrgConfig) {
        // Writes only the non-null fields of sysOrgConfig, to rows matched by the example. Note
        // that the parameter order is the reverse of the mapper call.
        return sysOrgConfigMapper.updateByExampleSelective(sysOrgConfig, example);
    }

    public SysOrgConfig selectOneSysOrgConfig(SysOrgConfig sysOrgConfig) {
        return sysOrgConfigMapper.selectOne(sysOrgConfig);
    }

    public List<SysOrgConfig> getAllOrgConfig() {
        return sysOrgConfigMapper.selectAll();
    }

    /**
     * 获取机构列表数据
     */
    public List<Map<String, String>> getOrgConfigLsit() {
        return sysOrgConfigMapper.getOrgConfigLsit();
    }

    /**
     * 获取机构列表带分页的数据
     */
    public PageInfo<Map<String, String>> getOrgConfigLsit(PageParam pageParam) {
        // startPage binds to the current thread and pages the next mapper query, which is the one
        // inside getOrgConfigLsit() on the following line.
        PageHelper.startPage(pageParam.getPageNumber(), pageParam.getPageSize(), pageParam.getOrderBy());
        List<Map<String, String>> datalist = this.getOrgConfigLsit();
        PageInfo<Map<String, String>> pageInfo = new PageInfo<>(datalist);
        return pageInfo;
    }

    @Transactional(value = "generalTM")
    public RetDataBean addOrg(String orgId, SysOrgConfig sysOrgConfig, String orgName, String password) throws IOException {
        // When the license flag is false, the method returns a not-OK result before anything is
        // read or written.
        if (!SysRunConfig.getIsRegist()) {
            return RetDataTools.NotOk("软件未授权,请与管理员联系!");
        }
        int orgCount = SysRunConfig.getIsRegistOrgCount();
        int nowOrgCount = getOrgCount();
        // The licensed count must be strictly greater than the current count. With 5 licensed and
        // 5 existing, the else branch refuses; with 4 existing, provisioning goes ahead.
        if (orgCount > nowOrgCount) {
            // The admin id is checked before any insert, and the check receives only the account
            // id, not an orgId.
            if (accountService.isExistAccount(sysOrgConfig.getOrgAdmin()) > 0) {
                return RetDataTools.NotOk("新机构的设置的系统管理员账户已存在,请重新设置!");
            }
            // This offset is fetched once and then added, minus one, to every copied non-zero
            // sysMenuLeave value.
            int increment = sysMenuService.getIncrementIdValue();
            List<String> userPrivList = new ArrayList<>();
            // Menus are copied only when the target orgId has none yet; otherwise userPrivList
            // stays empty.
            if (sysMenuService.sysMenuIsExist(sysOrgConfig.getOrgId()) == 0) {
                // 复制源机构的菜单到新机构
                SysMenu sysMenu = new SysMenu();


                // orgId is the source organization whose menus are read, while
                // sysOrgConfig.getOrgId() is the target written onto each copy.
                sysMenu.setOrgId(orgId);
                List<SysMenu> menuList = sysMenuService.getMenuList(sysMenu);
                for (int i = 0; i < menuList.size(); i++) {
                    SysMenu newSysMenu = menuList.get(i);
                    // Clearing id lets the insert generate a new key instead of reusing the source
                    // row's key.
                    newSysMenu.setId(null);
                    // A value of "0" is kept; any other value is shifted, so "12" with increment
                    // 100 becomes "111". A non-numeric value makes parseInt throw.
                    if (!newSysMenu.getSysMenuLeave().equals("0")) {
                        int tempValue = Integer.parseInt(newSysMenu.getSysMenuLeave()) + increment - 1;
                        newSysMenu.setSysMenuLeave(tempValue + "");
                    }
                    newSysMenu.setOrgId(sysOrgConfig.getOrgId());
                    sysMenuService.insertSysMenu(newSysMenu);
                    //更新新的SysMenuId
                    newSysMenu = sysMenuService.selectOne(newSysMenu);
                    userPrivList.add(newSysMenu.getId() + "");
                    // sysMenuId takes the new id as a string, and the update by id and orgId
                    // stores it on the copied row.
                    newSysMenu.setSysMenuId(newSysMenu.getId() + "");
                    //处理自增id
                    Example example = new Example(SysMenu.class);
                    example.createCriteria().andEqualTo("id", newSysMenu.getId()).andEqualTo("orgId", newSysMenu.getOrgId());
                    sysMenuService.updateSysMenu(newSysMenu, example);
                }
            }
            //添加机构默认的权限
            String userPrivId = SysTools.getGUID();
            // The privilege is created only if the target organization has none. Menu ids are
            // joined with commas, so ids 101 and 102 give "101,102".
            if (userPrivService.userPrivIsExist(sysOrgConfig.getOrgId()) == 0) {
                String userPrivStr = String.join(",", userPrivList.stream().map(String::valueOf).collect(Collectors.toList()));
                UserPriv userPriv = new UserPriv();
                userPriv.setUserPrivId(userPrivId);
                userPriv.setUserPrivStr(userPrivStr);
                userPriv.setUserPrivName("子公司管理员");
                userPriv.setSortNo(1);
                userPriv.setRemark("总公司创建的管理员");
                userPriv.setOrgId(sysOrgConfig.getOrgId());
                userPrivService.insertUserPriv(userPriv);
            }
            //添加默认部门
            String deptId = SysTools.getGUID();
            UnitDept unitDept = new UnitDept();
            unitDept.setDeptId(deptId);
            unitDept.setDeptName("信息中心");
            unitDept.setOrgId(sysOrgConfig.getOrgId());
            // The department's GUID from the line above becomes the admin's deptId below.
            unitDeptService.insertUnitDept(unitDept);
            //添加账户和用户信息
            Account account = new Account();
            account.setAccountId(sysOrgConfig.getOrgAdmin());
            account.setPassWord(password);
            account.setNotLogin("0");
            account.setOpFlag("1");
            // The account references the userPrivId generated above for the default privilege.
            account.setUserPriv(userPrivId);
            account.setOrgId(sysOrgConfig.getOrgId());
            UserInfo userInfo = new UserInfo();
            userInfo.setAccountId(sysOrgConfig.getOrgAdmin());
            userInfo.setDeptId(deptId);
            userInfo.setSortNo(1);
            userInfo.setOrgId(sysOrgConfig.getOrgId());
            // Account and user info are inserted through one service call, and both carry the
            // admin id and the new orgId.
            userInfoService.insertAccountAndUserInfo(account, userInfo);
            //添加机构
            Unit unit = new Unit();
            unit.setOrgName(orgName);
            unit.setOrgId(sysOrgConfig.getOrgId());
            unitService.insertUnit(unit);
            // The configuration row is inserted last, and its insert count is returned as the
            // result data.
            return RetDataTools.Ok("添加机构成功", insertSysOrgConfig(sysOrgConfig));
        } else {
            return RetDataTools.NotOk("您已超过授权的机构数量!请与开发商联系!");
        }
    }

    /**
     * 获取机构总数
     */
    public int getOrgCount() {
        // addOrg compares this count against the licensed organization count.
        return sysOrgConfigMapper.getOrgCount();
    }
}
