/*
 * Describes a file as its name, size and a formatted last-modified time, read either from
 * file-system attributes or, when only a name is given, with size 0 and a fixed time string.
 */
package cn.obriza.domain.entity;

import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public record FileInfo(String fileName, long fileSize, String uploadTime) {

    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final String exceptionDateTime = "2024-01-01 00:00:00";

    public FileInfo(String fileName, BasicFileAttributes attrs) {
        this(fileName, attrs.size(), formatter.format(attrs.lastModifiedTime().toInstant()));
    }

    public FileInfo(String fileName) {
        this(fileName, 0L, exceptionDateTime);
    }

}
