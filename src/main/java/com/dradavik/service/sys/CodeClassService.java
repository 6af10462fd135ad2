/*
 * Thin service over the generic CodeClassMapper. Entity arguments are matched on their non-null
 * fields, and Example arguments carry explicit criteria. The paged list sets up PageHelper before
 * running its query.
 */
package com.dradavik.service.sys;

import com.dradavik.bean.sys.CodeClass;
import com.dradavik.mapper.sys.CodeClassMapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class CodeClassService {
    @Autowired
    private CodeClassMapper codeClassMapper;

    public int insertCodeClass(CodeClass codeClass) {
        return codeClassMapper.insert(codeClass);
    }

    public int deleteCodeClass(CodeClass codeClass) {
        return codeClassMapper.delete(codeClass);
    }

    public int deleteCodeClass(Example example) {
        return codeClassMapper.deleteByExample(example);
    }

    /**
     * Writes only the non-null fields of codeClass, to every row the example matches, and returns
     * the affected row count.
     */
    public int updateCodeClass(CodeClass codeClass, Example example) {
        return codeClassMapper.updateByExampleSelective(codeClass, example);
    }

    /**
     * Returns null when nothing matches; more than one matching row makes the call fail.
     */
    public CodeClass selectOneCodeClass(CodeClass codeClass) {
        return codeClassMapper.selectOne(codeClass);
    }

    public PageInfo<CodeClass> getCodeClassList(Example example, int pageNumber, int pageSize) {
        // startPage binds to the current thread and pages only the next mapper query, so it must
        // come immediately before selectByExample.
        PageHelper.startPage(pageNumber, pageSize);
        List<CodeClass> datalist = codeClassMapper.selectByExample(example);
        // PageInfo reads the total and page numbers from the paged list returned above.
        PageInfo<CodeClass> pageInfo = new PageInfo<>(datalist);
        return pageInfo;
    }

    public List<Map<String, Object>> getCodeClassByModule(String orgId, String module) {
        return codeClassMapper.getCodeClassByModule(orgId, module);
    }

    /**
     * 按条件查询代码分类列表
     */
    public List<CodeClass> getCodeClassList(CodeClass codeClass) {
        return codeClassMapper.select(codeClass);
    }
}
