/*
 * Reports whether ImageIO can decode the stream; the stream is read and not closed here.
 */
package com.dradavik.unit.fileutils;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * 文件工具
 */
public class FileTools {
    /**
     * 内容是否为可读取的图片
     */
    public static boolean isImage(InputStream imf) throws IOException {
        return ImageIO.read(imf) != null;
    }
}
