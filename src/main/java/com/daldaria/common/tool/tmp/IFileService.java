/*
 * Declares the contract for storing uploaded multipart files on the server and reading them back,
 * either as a Resource by name or as a stream of paths.
 */
package com.daldaria.common.tool.tmp;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

/** 
 * Interface dung cho upload file up server
 * 
 */
public interface IFileService {

    public void init();
    public void save(MultipartFile file);
    public Resource load(String filename);
    public void deleteAll();	 
    public Stream<Path> loadAll();

}
