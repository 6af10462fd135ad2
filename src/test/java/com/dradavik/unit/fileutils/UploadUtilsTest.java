/*
 * Tests the upload helpers of UploadUtils against real files in a JUnit temp folder and rows saved
 * through AttachService. request builds a multipart request with the given parts, a module
 * parameter of news, and a session from LoginSupport for a random account and org, which the
 * helpers record as creator and owner. Files come from FilePart, as text or as the 40 by 20 PNG
 * from png, and row reloads each saved attachment to compare the stored columns. The tests cover
 * accepted files, refused extensions, name clashes, paths that leave the folder, thumbnails, and
 * the integer codes some helpers return.
 */
package com.dradavik.unit.fileutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradavik.LoginSupport;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.file.Attach;
import com.dradavik.service.account.AccountService;
import com.dradavik.service.account.UserInfoService;
import com.dradavik.service.file.AttachService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.Part;

import org.core136.common.SysRunConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

@SpringBootTest
class UploadUtilsTest {
    @Autowired
    private UploadUtils uploadUtils;
    @Autowired
    private AttachService attachService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private UserInfoService userInfoService;
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;
    @TempDir
    Path tmp;

    /**
     * Random account and org ids keep these attachment rows apart from other data.
     */
    private final Account account = new Account();

    {
        account.setAccountId("u" + UUID.randomUUID());
        account.setOrgId("o" + UUID.randomUUID());
    }

    /** Writes like a container's part: to that path, into a folder that must exist. */
    static class FilePart extends MockPart {
        FilePart(String filename, byte[] content) {
            super("file", filename, content);
        }

        FilePart(String filename, String content) {
            this(filename, content.getBytes());
        }

        @Override
        public void write(String fileName) throws IOException {
            Files.write(Paths.get(fileName), getInputStream().readAllBytes());
        }
    }

    private MockMultipartHttpServletRequest request(Part... parts) {
        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        for (Part part : parts) {
            request.addPart(part);
        }
        // Every upload request carries module news, which ends up in the modules column.
        request.setParameter("module", "news");
        return LoginSupport.login(redisTemplate, request, account, new UserInfo());
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40x20 RGB image; the thumbnail test checks widths derived from its 40 pixels.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Reloads the row by id, so checks read what was stored rather than the returned object.
     */
    private Attach row(Attach attach) {
        Attach probe = new Attach();
        probe.setAttachId(attach.getAttachId());
        return attachService.getAttachById(probe);
    }

    @Test
    void uploadStoresFilesAndRowsAndRefusesNotAllowed() throws Exception {
        // The nested a/b folder does not exist yet, so the upload has to create it.
        String dir = tmp.resolve("a/b").toString();
        // The second part is a plain form field with no file name and is not counted; .exe and
        // .bat are the refused extensions.
        List<Attach> list = uploadUtils.upload(request(new FilePart("a.txt", "hello"), new MockPart("title", "x".getBytes())), ".exe,.bat", dir);
        assertEquals(1, list.size());
        Attach row = row(list.get(0));
        assertEquals("a.txt", row.getOldName());
        assertEquals(".txt", row.getExtName());
        // hello is five bytes.
        assertEquals(5L, row.getFileSize());
        assertEquals("news", row.getModules());
        assertEquals(account.getAccountId(), row.getCreateAccount());
        assertEquals(account.getOrgId(), row.getOrgId());
        // The file is stored under a generated name, which is then used to read it back.
        assertNotEquals("a.txt", row.getNewName());
        assertEquals("hello", Files.readString(Paths.get(dir, row.getNewName())));

        String other = tmp.resolve("c").toString();
        // A refused extension throws code 0001 before the target folder is created.
        UploadException e = assertThrows(UploadException.class, () -> uploadUtils.upload(request(new FilePart("x.exe", "1")), ".exe,.bat", other));
        assertEquals("0001", e.getCode());
        assertFalse(Files.exists(Paths.get(other)));
    }

    @Test
    void uploadTimeKeepsTheAfternoonHour() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now 15 o'clock
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - LocalTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12)));
        try {
            Attach attach = uploadUtils.upload(request(new FilePart("t.txt", "t")), ".exe", tmp.toString()).get(0);
            // Characters 11 and 12 of the stored time hold the hour, which must read 15 rather
            // than a 12-hour 03.
            assertEquals("15", row(attach).getUpTime().substring(11, 13));
        } finally {
            // Restores the default zone so later tests are unaffected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void uploadXhtmlTakesTxtAndHtmlOnly() throws Exception {
        List<Attach> list = uploadUtils.uploadXhtml(request(new FilePart("p.html", "<p>x</p>"), new FilePart("n.txt", "t")), tmp.toString());
        // Order follows the parts, and the module is xhtml whatever the request's module parameter
        // says.
        assertEquals(List.of(".html", ".txt"), list.stream().map(a -> row(a).getExtName()).toList());
        assertTrue(list.stream().allMatch(a -> "xhtml".equals(row(a).getModules()) && Files.exists(Paths.get(a.getPath()))));
        // A PNG is outside txt and html and is refused with 0001.
        UploadException e = assertThrows(UploadException.class, () -> uploadUtils.uploadXhtml(request(new FilePart("i.png", png())), tmp.toString()));
        assertEquals("0001", e.getCode());
    }

    @Test
    void uploadImgSavesImagesOnly() throws Exception {
        byte[] png = png();
        String name = uploadUtils.uploadImg(request(new FilePart("i.png", png)), tmp.toString());
        assertTrue(name.endsWith(".png"));
        // The returned name is relative to the folder, and the saved file has the image's exact
        // byte count.
        assertEquals(png.length, Files.size(tmp.resolve(name)));
        // A non-image returns an empty name instead of throwing.
        assertEquals("", uploadUtils.uploadImg(request(new FilePart("n.txt", "t")), tmp.toString()));
    }

    @Test
    void uploadHeadImgUpdatesTheAccount() throws Exception {
        // The account row must exist for the head image update to find it.
        userInfoService.insertAccountAndUserInfo(account, new UserInfo());
        Account probe = new Account();
        probe.setAccountId(account.getAccountId());
        assertEquals(1, uploadUtils.uploadHeadImg(request(new FilePart("h.png", png())), tmp.toString()));
        String headImg = accountService.selectOneAccount(probe).getHeadImg();
        assertTrue(Files.exists(tmp.resolve(headImg)));
        // A non-image returns 0, and the stored head image stays as it was.
        assertEquals(0, uploadUtils.uploadHeadImg(request(new FilePart("h.txt", "t")), tmp.toString()));
        assertEquals(headImg, accountService.selectOneAccount(probe).getHeadImg());
    }

    @Test
    void uploadFileAnswersEachCase() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("in"));
        // Return codes: 1 saved; 2 a file of that name already exists and is kept, so its content
        // stays 1; 3 no parts; 4 a refused extension or a name that leaves the folder.
        assertEquals(1, uploadUtils.uploadFile(List.<Part>of(new FilePart("r.txt", "1")), ".exe", dir.toString()));
        assertEquals(2, uploadUtils.uploadFile(List.<Part>of(new FilePart("r.txt", "2")), ".exe", dir.toString()));
        assertEquals("1", Files.readString(dir.resolve("r.txt")));
        assertEquals(3, uploadUtils.uploadFile(List.of(), ".exe", dir.toString()));
        assertEquals(4, uploadUtils.uploadFile(List.<Part>of(new FilePart("x.exe", "1")), ".exe", dir.toString()));
        assertEquals(4, uploadUtils.uploadFile(List.<Part>of(new FilePart("../out.txt", "1")), ".exe", dir.toString()));
        // Neither refused upload leaves a file behind, inside the folder or above it.
        assertFalse(Files.exists(dir.resolve("x.exe")) || Files.exists(tmp.resolve("out.txt")));
    }

    @Test
    void imUploadMakesThumbnailsForImages() throws Exception {
        Path dir = tmp.resolve("im");
        List<Attach> list = uploadUtils.ImUpload(request(new FilePart("p.png", png()), new FilePart("n.txt", "t")), account, ".exe", dir.toString());
        assertEquals(2, list.size());
        assertTrue(list.stream().allMatch(a -> "news".equals(row(a).getModules())));
        // The first attachment is the PNG, and its thumbnails share its generated base name.
        String base = list.get(0).getNewName().replace(".png", "");
        // From the 40-pixel original, the mid copy is 20 wide and the low copy 10.
        assertEquals(20, ImageIO.read(dir.resolve(base + "_mid.png").toFile()).getWidth());
        assertEquals(10, ImageIO.read(dir.resolve(base + "_low.png").toFile()).getWidth());
        try (var files = Files.list(dir)) {
            // Four files: the PNG, its two thumbnails, and the text file, which gets no
            // thumbnails.
            assertEquals(4, files.count());
        }
    }

    @Test
    void imAudioUploadKeepsItsNameAndStaysInTheFolder() throws Exception {
        Path dir = tmp.resolve("in");
        String id = UUID.randomUUID().toString();
        List<Attach> list = uploadUtils.ImAudioUpload(request(new FilePart(id + ".amr", "voice")), account, ".exe", dir.toString());
        Attach row = row(list.get(0));
        // The file name without .amr becomes the attachment id and is kept as the stored name.
        assertEquals(id, row.getAttachId());
        assertEquals(id + ".amr", row.getNewName());
        assertEquals("voice", Files.readString(dir.resolve(id + ".amr")));
        // Sending the same name again throws 0002 and leaves the first recording in place.
        UploadException again = assertThrows(UploadException.class, () -> uploadUtils.ImAudioUpload(request(new FilePart(id + ".amr", "other")), account, ".exe", dir.toString()));
        assertEquals("0002", again.getCode());
        assertEquals("voice", Files.readString(dir.resolve(id + ".amr")));
        // A name climbing out of the folder is refused, and nothing is written above it.
        assertThrows(UploadException.class, () -> uploadUtils.ImAudioUpload(request(new FilePart("../v.amr", "x")), account, ".exe", dir.toString()));
        assertFalse(Files.exists(tmp.resolve("v.amr")));
    }

    @Test
    void sysRegistWritesTheLicenceFileAndStaysUnregistered() throws Exception {
        // The sys subfolder is created here because the helper writes into it.
        Files.createDirectories(tmp.resolve("sys"));
        // The uploaded name is ignored: the content is saved as sys/reg.lsq and the call returns
        // 1, yet with this content the system still reports not registered.
        assertEquals(1, uploadUtils.sysRegist(request(new FilePart("my.lsq", "key")), tmp.toString()));
        assertEquals("key", Files.readString(tmp.resolve("sys/reg.lsq")));
        assertFalse(SysRunConfig.getIsRegist());
    }
}
