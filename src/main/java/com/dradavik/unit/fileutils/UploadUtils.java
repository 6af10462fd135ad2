/*
 * Takes the file parts of a multipart servlet request and writes them into a target directory, in
 * several variants: a registration file, editor files, images, head images, name-checked files,
 * general attachments, and instant-messaging files and audio. Each request-based method reads the
 * parts from the request, skips parts whose Content-Disposition has no filename, checks the
 * extension, and writes the part to disk. The attachment variants then store an Attach row through
 * AttachService, using a random stored name and the account's id and org id. allowmime (an
 * extension blacklist) and isInsideFolder (a path containment test) are the shared checks, and
 * getFileName supplies the client name that every method relies on.
 */
package com.dradavik.unit.fileutils;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.Unit;
import com.dradavik.bean.file.Attach;
import com.dradavik.bean.sys.SysOrgConfig;
import com.dradavik.service.account.AccountService;
import com.dradavik.service.account.UnitService;
import com.dradavik.service.file.AttachService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import net.coobird.thumbnailator.makers.ScaledThumbnailMaker;

import org.apache.commons.lang.StringUtils;
import org.core136.common.SysRunConfig;
import org.core136.common.enums.FileExt;
import org.core136.common.retdataunit.RetDataTools;
import org.core136.common.utils.SysTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

/**
 * 上传工具类
 */
@Service
public class UploadUtils {
    /**
     * Organisation id from the app.orgid property; only sysRegist reads it, to look up the unit
     * whose registration is checked.
     */
    @Value("${app.orgid}")
    private String orgid;

    /**
     * Saves the Attach row for each file written by the attachment-style uploads; its insert count
     * decides whether the row is returned to the caller.
     */
    @Autowired
    private AttachService attachService;
    /**
     * Supplies the session account for uploads, the total user count for the registration check,
     * and the head image update.
     */
    @Autowired
    private AccountService accountService;
    @Autowired
    private UnitService unitService;


    /**
     * 上传系统注册文件并刷新注册状态
     *
     * @param request
     * @param targetpath
     * @return
     * @throws IOException
     */
    public int sysRegist(HttpServletRequest request, String targetpath) throws IOException {
        Collection<Part> Parts = null;
        try {
            // If getParts throws, the message goes to RetDataTools.Error and Parts stays null, so
            // the method falls through and returns 0; the other methods handle this the same way.
            Parts = request.getParts();
        } catch (IOException e) {
            RetDataTools.Error(e.getMessage());
        } catch (ServletException e) {
            RetDataTools.Error(e.getMessage());
        }
        if (null != Parts && Parts.size() > 0) {
            Iterator<Part> it = Parts.iterator();
            while (it.hasNext()) {
                Part part = it.next();
                // A part with no filename in its header, such as a plain form field, yields ""
                // from getFileName and is skipped.
                if ("".equals(getFileName(part))) {
                    continue;
                }
                //上传文件
                part.write(targetpath + File.separator + "sys" + File.separator + "reg.lsq");
                Unit unit = new Unit();
                unit.setOrgId(orgid);
                unit = unitService.selectOne(unit);
                List<SysOrgConfig> sysOrgConfigsList = SysRunConfig.getSysOrgConfigList();
                int orgCount = sysOrgConfigsList.size();
                int accountCount = accountService.getAllUserCount();
                // Registration is rechecked from the file just written, the unit found by orgid,
                // the org config count and the total account count, and the result is stored
                // globally in SysRunConfig so later requests see it.
                boolean isRegist = SysTools.isRegist(targetpath, unit, orgCount, accountCount);
                SysRunConfig.setIsRegist(isRegist);
                // Returns after the first file part, so any further file parts in the request are
                // not written.
                return 1;
            }
        }
        return 0;
    }

    /**
     * XHTML编辑器上传到专用附件临时目录
     *
     * @param request
     * @param targetpath
     * @return
     * @throws UploadException
     * @throws IOException
     */
    public List<Attach> uploadXhtml(HttpServletRequest request, String targetpath) throws UploadException, IOException {
        Collection<Part> Parts = null;
        try {
            Parts = request.getParts();
        } catch (IOException e) {
            RetDataTools.Error(e.getMessage());
        } catch (ServletException e) {
            RetDataTools.Error(e.getMessage());
        }
        List<Attach> list = new ArrayList<Attach>();
        // The account is fetched once before the loop and supplies the creator and org id for
        // every Attach in this request.
        Account account = accountService.getRedisAccount(request);
        if (null != Parts && Parts.size() > 0) {
            Iterator<Part> it = Parts.iterator();
            while (it.hasNext()) {
                Part part = it.next();
                if ("".equals(getFileName(part))) {
                    continue;
                }
                long fileSize = part.getSize();
                String oldName = getFileName(part);
                String extName = SysTools.getExtName(oldName);
                // Only ".txt" and ".html" pass, compared with the leading dot. A bad part throws
                // at once, and parts earlier in the request stay written and recorded.
                if (!extName.equals(".txt") && !extName.equals(".html")) {
                    throw new UploadException("0001", "非法的文件格式,文件上传失败!");
                }
                Attach upAttach = new Attach();
                // The file is stored under a random name, while the client's name is kept in
                // oldName; path holds the full stored location.
                String newname = SysTools.randFileName(oldName);
                upAttach.setAttachId(SysTools.getGUID());
                upAttach.setOldName(oldName);
                upAttach.setUpTime(SysTools.getTime("yyyy-MM-dd HH:mm:ss"));
                upAttach.setExtName(extName);
                upAttach.setFileSize(fileSize);
                upAttach.setNewName(newname);
                upAttach.setPath(targetpath + File.separator + newname);
                upAttach.setDelFlag("0");
                upAttach.setModules("xhtml");
                upAttach.setCreateAccount(account.getAccountId());
                upAttach.setOrgId(account.getOrgId());
                // Creates the target directory when missing, so the first upload to a new path can
                // be written.
                File f = new File(targetpath + File.separator);
                if (!f.exists()) {
                    f.mkdirs();
                }
                //上传文件
                part.write(targetpath + File.separator + newname);
                // Only parts whose insert reports at least one row are returned. The file is
                // written before the insert in every case.
                if (attachService.insert(upAttach) > 0) {
                    list.add(upAttach);
                }
            }
        }
        return list;
    }

    /**
     * 上传图片
     *
     * @param request
     * @param targetpath
     * @return
     * @throws IOException
     */
    public String uploadImg(HttpServletRequest request, String targetpath) throws IOException {
        // Holds the random name of the last image written; it stays "" when no part is an image,
        // and that is what the caller then gets.
        String returnData = "";
        Collection<Part> Parts = null;
        try {
            Parts = request.getParts();
        } catch (IOException e) {
            RetDataTools.Error(e.getMessage());
        } catch (ServletException e) {
            RetDataTools.Error(e.getMessage());
        }
        if (null != Parts && Parts.size() > 0) {
            Iterator<Part> it = Parts.iterator();
            while (it.hasNext()) {
                Part part = it.next();
                if ("".equals(getFileName(part))) {
                    continue;
                }
                String oldName = getFileName(part);
                String extName = SysTools.getExtName(oldName);
                // The img entry is a comma-separated list, and wrapping the extension in commas
                // forces a whole-entry match. With a list such as ",.jpg,.png,", ".png" matches as
                // ",.png," while ".pn" does not. Non-image parts are skipped silently.
                if (FileExt.getFileextmap().get("img").indexOf("," + extName + ",") > -1) {
                    String newname = SysTools.randFileName(oldName);
                    File f = new File(targetpath + File.separator);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    //上传文件
                    part.write(targetpath + File.separator + newname);
                    returnData = newname;
                }
            }
        }
        return returnData;
    }


    /**
     * 上传头像
     *
     * @param request
     * @param targetpath
     * @return
     * @throws IOException
     */
    public int uploadHeadImg(HttpServletRequest request, String targetpath) throws IOException {
        int returnData = 0;
        Collection<Part> Parts = null;
        try {
            Parts = request.getParts();
        } catch (IOException e) {
            RetDataTools.Error(e.getMessage());
        } catch (ServletException e) {
            RetDataTools.Error(e.getMessage());
        }
        // The session account is changed in memory to carry the new head image name before it is
        // written back.
        Account account = accountService.getRedisAccount(request);
        if (null != Parts && Parts.size() > 0) {
            Iterator<Part> it = Parts.iterator();
            while (it.hasNext()) {
                Part part = it.next();
                if ("".equals(getFileName(part))) {
                    continue;
                }
                String oldName = getFileName(part);
                String extName = SysTools.getExtName(oldName);
                if (FileExt.getFileextmap().get("img").indexOf("," + extName + ",") > -1) {
                    String newname = SysTools.randFileName(oldName);
                    account.setHeadImg(newname);
                    Example example = new Example(Account.class);
                    // The update is limited to the row matching both the account id and the org id
                    // of the session account.
                    example.createCriteria().andEqualTo("accountId", account.getAccountId()).andEqualTo("orgId", account.getOrgId());
                    // The file is written only after the update reports a changed row, so a failed
                    // update leaves no file. returnData becomes 1 once any part succeeds and is
                    // never reset.
                    if (accountService.updateAccount(account, example) > 0) {
                        File f = new File(targetpath + File.separator);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                        //上传文件
                        part.write(targetpath + File.separator + newname);
                        returnData = 1;
                    }
                }
            }
        }
        return returnData;
    }

    /**
     * 特定类型的文件上传
     *
     * @param Parts
     * @param notallow
     * @param targetpath
     * @return
     * @throws IOException
     */
    public int uploadFile(Collection<Part> Parts, String notallow, String targetpath) throws IOException {
        // Result codes: 1 written, 2 a file with that name already exists, 4 extension blocked or
        // name outside the folder, 3 no parts at all. Each file part overwrites the code, so the
        // last part decides. For example, one part written (1) followed by a duplicate (2) returns
        // 2.
        int returnData = 0;
        if (null != Parts && Parts.size() > 0) {
            Iterator<Part> it = Parts.iterator();
            while (it.hasNext()) {
                Part part = it.next();
                if ("".equals(getFileName(part))) {
                    continue;
                }
                String oldName = getFileName(part);
                String extName = SysTools.getExtName(oldName);
                // This variant keeps the client's name, so the containment check rejects names
                // such as "../x" that would resolve outside targetpath.
                if (allowmime(notallow, extName) && isInsideFolder(targetpath, oldName)) {
                    File f = new File(targetpath + File.separator + oldName);
                    // Existing files are never overwritten; such parts are skipped with code 2. No
                    // directory is created here, unlike the other methods.
                    if (!f.exists()) {
                        //上传文件
                        part.write(targetpath + File.separator + oldName);
                        returnData = 1;
                        continue;
                    } else {
                        returnData = 2;
                        continue;
                    }
                } else {
                    returnData = 4;
                    continue;
                }
            }
        } else {
            returnData = 3;
        }
        return returnData;
    }

    /**
     * General attachment upload: works like uploadXhtml, but the extension test is the caller's
     * blacklist and the module comes from the request's module parameter.
     */
    public List<Attach> upload(HttpServletRequest request, String notallow, String targetpath) throws UploadException, IOException {
        Collection<Part> Parts = null;
        try {
            Parts = request.getParts();
        } catch (IOException e) {
            RetDataTools.Error(e.getMessage());
        } catch (ServletException e) {
            RetDataTools.Error(e.getMessage());
        }
        List<Attach> list = new ArrayList<Attach>();
        Account account = accountService.getRedisAccount(request);
        if (null != Parts && Parts.size() > 0) {
            Iterator<Part> it = Parts.iterator();
            while (it.hasNext()) {
                Part part = it.next();
                if ("".equals(getFileName(part))) {
                    continue;
                }
                long fileSize = part.getSize();
                String oldName = getFileName(part);
                String extName = SysTools.getExtName(oldName);
                // Any extension not in notallow passes. The first blocked part throws, and parts
                // before it are already saved.
                if (!allowmime(notallow, extName)) {
                    throw new UploadException("0001", "非法的文件格式,文件上传失败!");
                }
                Attach upAttach = new Attach();
                String newname = SysTools.randFileName(oldName);
                upAttach.setAttachId(SysTools.getGUID());
                upAttach.setOldName(oldName);
                upAttach.setUpTime(SysTools.getTime("yyyy-MM-dd HH:mm:ss"));
                upAttach.setExtName(extName);
                upAttach.setFileSize(fileSize);
                upAttach.setNewName(newname);
                upAttach.setPath(targetpath + File.separator + newname);
                upAttach.setDelFlag("0");
                // getParameter returns null when the request has no module parameter, and that
                // null is then stored as the module.
                upAttach.setModules(request.getParameter("module"));
                upAttach.setCreateAccount(account.getAccountId());
                upAttach.setOrgId(account.getOrgId());
                File f = new File(targetpath + File.separator);
                if (!f.exists()) {
                    f.mkdirs();
                }
                //上传文件
                part.write(targetpath + File.separator + newname);
                if (attachService.insert(upAttach) > 0) {
                    list.add(upAttach);
                }
            }
        }
        return list;
    }

    /**
     * 过滤有附件
     *
     * @param notallow
     * @param mimetype
     * @return
     */
    public static boolean allowmime(String notallow, String mimetype) {
        // Splits the list on commas and tests for an exact entry, case-sensitively and without
        // trimming. For example, notallow ".exe,.bat" rejects ".exe" but accepts ".EXE" and
        // ".exe2", and ".exe, .bat" would not block ".bat" because of the space.
        List<String> notAllowList = Arrays.asList(notallow.split(","));
        if (notAllowList.contains(mimetype)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Converts both paths to absolute, normalized form so ".." segments collapse before comparing.
     * With base "/data/up", the name "../etc/x" becomes "/data/etc/x" and fails, while "a.txt"
     * becomes "/data/up/a.txt" and passes. Path.startsWith compares whole name elements, so
     * "/data/upload" does not count as inside "/data/up".
     */
    private static boolean isInsideFolder(String targetpath, String fileName) {
        try {
            Path base = Paths.get(targetpath).toAbsolutePath().normalize();
            Path dest = Paths.get(targetpath + File.separator + fileName).toAbsolutePath().normalize();
            // A name that resolves to the base itself, such as "." or "", is rejected, because
            // writing a part to the directory path cannot work.
            return dest.startsWith(base) && !dest.equals(base);
        } catch (InvalidPathException e) {
            // A string the file system cannot parse as a path counts as outside the folder instead
            // of throwing.
            return false;
        }
    }

    /**
     * 获取文件名
     *
     * @param part
     * @return
     */
    public static String getFileName(Part part) {
        String fname = "";
        String hvalue = part.getHeader("Content-Disposition");
        // Group 3 captures the filename value. The header must contain name before filename, in
        // exactly this "form-data; name=...; filename=..." form. The lazy match stops at the first
        // closing quote.
        Pattern pattern = Pattern.compile("(form-data; name=\"(.*?)\"; filename=\"(.*?)\")");
        Matcher mach = pattern.matcher(hvalue);
        // With no match, or an empty file input sending filename="", the result is "", which every
        // caller treats as "not a file" and skips.
        if (mach.find()) {
            fname = mach.group(3);
        }
        return fname;
    }


    /**
     * 即时通讯文件上传
     *
     * @param request
     * @param account
     * @param notallow
     * @param targetpath
     * @return
     * @throws UploadException
     * @throws IOException
     */

    public List<Attach> ImUpload(HttpServletRequest request, Account account, String notallow, String targetpath) throws UploadException, IOException {
        Collection<Part> Parts = null;
        try {
            Parts = request.getParts();
        } catch (IOException e) {
            RetDataTools.Error(e.getMessage());
        } catch (ServletException e) {
            RetDataTools.Error(e.getMessage());
        }
        List<Attach> list = new ArrayList<Attach>();
        if (null != Parts && Parts.size() > 0) {
            Iterator<Part> it = Parts.iterator();
            while (it.hasNext()) {
                Part part = it.next();
                if ("".equals(getFileName(part))) {
                    continue;
                }
                String oldName = getFileName(part);
                String extName = SysTools.getExtName(oldName);
                if (!allowmime(notallow, extName)) {
                    throw new UploadException("0001", "非法的文件格式,文件上传失败!");
                }
                Attach upAttach = new Attach();
                String newname = SysTools.randFileName(oldName);
                upAttach.setAttachId(SysTools.getGUID());
                upAttach.setOldName(oldName);
                upAttach.setUpTime(SysTools.getTime("yyyy-MM-dd HH:mm:ss"));
                upAttach.setExtName(extName);
                upAttach.setFileSize(part.getSize());
                upAttach.setNewName(newname);
                upAttach.setPath(targetpath + File.separator + newname);
                upAttach.setDelFlag("0");
                upAttach.setModules(request.getParameter("module"));
                upAttach.setCreateAccount(account.getAccountId());
                upAttach.setOrgId(account.getOrgId());
                File f = new File(targetpath + File.separator);
                if (!f.exists()) {
                    f.mkdirs();
                }
                //上传文件
                part.write(targetpath + File.separator + newname);
                if (attachService.insert(upAttach) > 0) {
                    list.add(upAttach);
                }
                boolean isImage;
                // Reads the stored file back to test whether it is an image. try-with-resources
                // closes the stream before ImageIO opens the file again.
                try (InputStream imf = new FileInputStream(upAttach.getPath())) {
                    isImage = FileTools.isImage(imf);
                }
                if (isImage) {
                    BufferedImage img = ImageIO.read(new File(upAttach.getPath()));
                    // Makes copies at half and quarter size, both converted to 3-byte BGR.
                    BufferedImage midbi = new ScaledThumbnailMaker().scale(0.5d).imageType(BufferedImage.TYPE_3BYTE_BGR).make(img);
                    BufferedImage lowbi = new ScaledThumbnailMaker().scale(0.25d).imageType(BufferedImage.TYPE_3BYTE_BGR).make(img);
                    // The copy names use the first two dot-separated pieces of the random name:
                    // "a1b2.jpg" gives "a1b2_mid.jpg" and "a1b2_low.jpg".
                    String[] filesNameArr = newname.split("\\.");
                    String midFileName = filesNameArr[0] + "_mid." + filesNameArr[1];
                    String lowFileName = filesNameArr[0] + "_low." + filesNameArr[1];
                    // The ImageIO format name is the extension without its dot, so ".png" becomes
                    // "png". ImageIO.write returns false and writes nothing when no writer has
                    // that name.
                    ImageIO.write(midbi, extName.substring(1, extName.length()), new File(targetpath + File.separator + midFileName));
                    ImageIO.write(lowbi, extName.substring(1, extName.length()), new File(targetpath + File.separator + lowFileName));
                }
            }
        }
        return list;
    }

    /**
     * 处理即使通讯工具上传的语音
     *
     * @param request
     * @param account
     * @param notallow
     * @param targetpath
     * @return
     * @throws UploadException
     * @throws IOException
     */
    public List<Attach> ImAudioUpload(HttpServletRequest request, Account account, String notallow, String targetpath) throws UploadException, IOException {
        Collection<Part> Parts = null;
        try {
            Parts = request.getParts();
        } catch (IOException e) {
            RetDataTools.Error(e.getMessage());
        } catch (ServletException e) {
            RetDataTools.Error(e.getMessage());
        }
        List<Attach> list = new ArrayList<Attach>();
        if (null != Parts && Parts.size() > 0) {
            Iterator<Part> it = Parts.iterator();
            while (it.hasNext()) {
                Part part = it.next();
                if ("".equals(getFileName(part))) {
                    continue;
                }
                String oldName = getFileName(part);
                String extName = SysTools.getExtName(oldName);
                // Because the client name goes straight into the path, the containment check runs
                // here as well. Both failures throw code 0001.
                if (!allowmime(notallow, extName) || !isInsideFolder(targetpath, oldName)) {
                    throw new UploadException("0001", "非法的文件格式,文件上传失败!");
                }
                // The client's name is the file name and the attachment id, so an existing file is not overwritten.
                if (new File(targetpath + File.separator + oldName).exists()) {
                    throw new UploadException("0002", "文件已存在,文件上传失败!");
                }
                Attach upAttach = new Attach();
                // The attachment id is the name before its last dot, so "abc123.amr" gives
                // "abc123".
                upAttach.setAttachId(StringUtils.substringBeforeLast(oldName, "."));
                upAttach.setOldName(oldName);
                upAttach.setUpTime(SysTools.getTime("yyyy-MM-dd HH:mm:ss"));
                upAttach.setExtName(extName);
                upAttach.setFileSize(part.getSize());
                upAttach.setNewName(oldName);
                upAttach.setPath(targetpath + File.separator + oldName);
                upAttach.setDelFlag("0");
                upAttach.setModules(request.getParameter("module"));
                upAttach.setCreateAccount(account.getAccountId());
                upAttach.setOrgId(account.getOrgId());
                File f = new File(targetpath + File.separator);
                if (!f.exists()) {
                    f.mkdirs();
                }
                //上传文件
                part.write(targetpath + File.separator + oldName);
                // As in the other variants, the file is already on disk when the insert runs, and
                // only rows that were inserted are returned.
                if (attachService.insert(upAttach) > 0) {
                    list.add(upAttach);
                }
            }
        }
        return list;
    }

}
