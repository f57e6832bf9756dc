/*
 * Stores the files of a multipart/form-data request in a given directory and hands the result to a
 * callback. doService unpacks a loose argument array by its length and passes it to handleUpload.
 * handleUpload parses the request with Commons FileUpload and writes each file item under a name
 * made by sanitizeFileName, prefixed with a timestamp and index. It gathers plain form fields, the
 * stored names and paths, optional sv_class and sv_name, and extra pairs read by addParams into
 * one Hashtable. That table goes to CallbackInterface.doCallBack with the request, response and
 * async context. The size limits are constants shared by every call.
 */
package com.daldaria.web.service.utilities;

import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.common.tool.ToolString;
import com.daldaria.web.service.main.CallbackInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.AsyncContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

public class UploadFileService {

    /**
     * Items up to this many bytes are kept in memory by the factory; larger items are written to a
     * temporary file in the repository directory.
     */
    private static final int sizeThreshold = 1024 * 1024 * 3; // 3MB
    /**
     * Limit in bytes for any single file item; parseRequest throws when one is larger, and
     * handleUpload logs that and rethrows it wrapped in an IOException.
     */
    private static final int maxFileSize = 1024 * 1024 * 100; // 100MB
    /**
     * Limit in bytes for the whole request body, files and form fields together, enforced by
     * parseRequest in the same way as the per-file limit.
     */
    private static final int maxRequestSize = 1024 * 1024 * 150; // 150MB

    private ServletFileUpload fileUpload = null;

    public void doInit(ServletContext context) throws ServletException {
        DiskFileItemFactory fileFactory = new DiskFileItemFactory();
        File filesDir = (File) context.getAttribute("FILES_DIR_FILE");
        fileFactory.setRepository(filesDir);
        this.fileUpload = new ServletFileUpload(fileFactory);
    }

    /**
     * Upload the uploaded file to an upload directory
     * of the web application
     *
     * @param request
     * @throws IOException
     */
    private static void handleUpload(HttpServletRequest request,
                              HttpServletResponse response,
                              CallbackInterface callbackAPI,
                              String uploadPath,
                              AsyncContext asyncontext,
                              String svClass, String svName,
                              Object... otherParams) throws IOException {

        // Runs before the upload directory is touched, so a request that is not multipart creates
        // no directory and reaches no callback.
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new IOException("Content type is not multipart/form-data");
        }

        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(sizeThreshold);
        // Temporary spill files go to the JVM temp directory, not to uploadPath; only the final
        // write puts a file in uploadPath.
        factory.setRepository(new File(System.getProperty("java.io.tmpdir")));

        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setFileSizeMax(maxFileSize);
        upload.setSizeMax(maxRequestSize);

        // creates the save directory if it does not exist
        File uploadDir = new File(uploadPath);
        // mkdir creates only the last path element, so the parent of uploadPath must already
        // exist. Its result is not checked, so a directory that could not be made shows up later
        // as a failure of item.write.
        if (!uploadDir.exists()) {
            uploadDir.mkdir();
        }

        // Everything in this block, the callback included, is logged and rethrown as an
        // IOException. Files already written before a failure stay on disk.
        try {
            List<FileItem> formItems = upload.parseRequest(request);
            List<String> fileNames = new ArrayList<String>();
            List<String> filePaths = new ArrayList<String>();
            Hashtable<String, Object> paramTab = new Hashtable<String, Object>();

            for (FileItem item : formItems) {
                // file items are stored; plain form fields become parameters
                if (!item.isFormField()) {
                    String fileName = item.getName();
                    // A file input left empty arrives with an empty name and is skipped, so it
                    // takes no index and adds nothing to either list.
                    if (fileName == null || fileName.length() == 0) {
                        continue;
                    }
                    fileName = sanitizeFileName(fileName);
                    long date = System.currentTimeMillis();
                    // the file's position in the call keeps like names of one millisecond apart
                    fileName = date + "_" + fileNames.size() + "_" + fileName;
                    String filePath = uploadPath + File.separator + fileName;
                    File storeFile = new File(filePath);
                    item.write(storeFile);
                    fileNames.add(fileName);
                    filePaths.add(filePath);
                } else {
                    String fieldname = ToolString.reqStringUTF8(item.getFieldName());
                    String fieldvalue = ToolString.reqStringUTF8(item.getString());
                    // Hashtable keeps one value per key, so if a field name repeats, the last
                    // value in the request wins.
                    paramTab.put(fieldname, fieldvalue);
                }
            }
            // These keys are put after the form fields, so they replace any form field with the
            // same name. Both lists hold one entry per stored file, in the same order.
            paramTab.put("fileNames", fileNames);
            paramTab.put("filePaths", filePaths);
            // Hashtable.put throws NullPointerException on a null value, which is why each
            // optional value is checked first.
            if (svClass != null)
                paramTab.put("sv_class", svClass);
            if (svName != null)
                paramTab.put("sv_name", svName);
            // Extra pairs are added last and can overwrite any key above. If addParams throws, the
            // error is logged and the upload goes on with whatever pairs it had stored before the
            // failure.
            if (otherParams != null && otherParams.length > 0){
                try {
                    addParams(paramTab, otherParams);
                } catch (Exception e) {
                    ToolLogServer.doLogErr("Something wrong with params length when upload file");
                }
            }
            // The callback runs on the calling thread, and only after every file item has been
            // written.
            callbackAPI.doCallBack(request, response, paramTab, asyncontext);
        } catch (Exception ex) {
            ToolLogServer.doLogErr(ex, true);
            throw new IOException(ex);
        }
    }

    // Accepts "key=value" entries or consecutive key, value pairs
    private static void addParams(Hashtable<String, Object> paramTab, Object... otherParams){
        // count is 1 while a bare key is waiting for its value and 0 otherwise. For ("x=1", "k",
        // "v", "y"), the loop stores x→1 and k→v, and "y" is left as a key with no value and
        // dropped.
        int count = 0;
        String pName = "";
        for (Object o: otherParams){
            // Any element that is not a String makes this cast throw ClassCastException, which
            // ends the loop. The caller catches and logs it.
            String s = ToolString.reqStringUTF8((String)o);
            if (s.contains("=")){
                // split keeps only the first two pieces, so "a=b=c" stores a→b. "key=" splits into
                // one piece, so sp[1] throws ArrayIndexOutOfBoundsException, which the caller
                // catches.
                String[] sp = s.split("=");
                paramTab.put(sp[0], sp[1]);
                // Resetting here means a bare entry after a "key=value" entry starts a new pair.
                // So ("k", "a=1", "v") stores a→1 and keeps "v" as a waiting key.
                count = 0;
            }
            else{
                count++;
                if (count == 2){
                    paramTab.put(pName, s);
                    count = 0;
                }
                else{
                    pName = s;
                }
            }
        }
    }

    /**
     * Builds base name plus extension. getBaseName drops any directory part and only the last
     * extension. For example, "my holiday photo collection.final.jpg" has base "my holiday photo
     * collection.final", which is cut to "my holiday photo col" and becomes
     * "my_holiday_photo_col.jpg".
     */
    private static String sanitizeFileName(String fileName) {
        try {
            String ext = FilenameUtils.getExtension(fileName);
            String name = FilenameUtils.getBaseName(fileName);
            if (ext == null)
                ext = "";
            if (name == null)
                name = "";

            // Truncation to 20 characters happens before the cut at the first dot, so a dot beyond
            // position 20 never matters.
            if (name.length() > 20){
                name = name.substring(0, 20);
            }
            // pos > 0 leaves a leading dot in place. A double extension collapses: "a.tar.gz"
            // gives base "a.tar" and ext "gz", which becomes "a.gz".
            int pos = name.indexOf(".");
            if (pos > 0) {
                name = name.substring(0, pos);
            }
            name = name.replace(" ", "_");
            fileName = name + (ext.equals("") ? "" : ("." + ext));
        } catch (Exception e) {

        }
        // If anything in the try throws, the name from the request is returned unchanged.
        return fileName;
    }

    /**
     * Expects: callback, upload path, and optionally async context,
     * service class, service name and up to five extra parameters.
     */
    public static void doService(HttpServletRequest request, HttpServletResponse response, Object... otherParam) throws RuntimeException, IOException {
        // Picks the branch by the argument count. Counts outside 2 to 10 return without parsing
        // the request or calling the callback. An element of the wrong type at a cast position
        // throws ClassCastException to the caller.
        if (otherParam.length == 2){
            handleUpload(request, response,
                    (CallbackInterface) otherParam[0],
                    (String) otherParam[1], null, null, null);
        }
        else if (otherParam.length == 3){
            handleUpload(request, response,
                    (CallbackInterface) otherParam[0],
                    (String) otherParam[1],
                    (AsyncContext) otherParam[2],
                    null, null);
        }
        else if (otherParam.length == 4){
            handleUpload(request, response,
                    (CallbackInterface) otherParam[0],
                    (String) otherParam[1],
                    (AsyncContext) otherParam[2],
                    (String) otherParam[3], null);
        }
        else if (otherParam.length == 5){
            handleUpload(request, response,
                    (CallbackInterface) otherParam[0],
                    (String) otherParam[1],
                    (AsyncContext) otherParam[2],
                    (String) otherParam[3],
                    (String) otherParam[4]);
        }
        else if (otherParam.length == 6){
            // From the sixth element on, elements are passed on untyped as otherParams and read by
            // addParams.
            handleUpload(request, response,
                    (CallbackInterface) otherParam[0],
                    (String) otherParam[1],
                    (AsyncContext) otherParam[2],
                    (String) otherParam[3],
                    (String) otherParam[4],
                    otherParam[5]);
        }
        else if (otherParam.length == 7){
            handleUpload(request, response,
                    (CallbackInterface) otherParam[0],
                    (String) otherParam[1],
                    (AsyncContext) otherParam[2],
                    (String) otherParam[3],
                    (String) otherParam[4],
                    otherParam[5],
                    otherParam[6]);
        }
        else if (otherParam.length == 8){
            handleUpload(request, response,
                    (CallbackInterface) otherParam[0],
                    (String) otherParam[1],
                    (AsyncContext) otherParam[2],
                    (String) otherParam[3],
                    (String) otherParam[4],
                    otherParam[5],
                    otherParam[6],
                    otherParam[7]);
        }
        else if (otherParam.length == 9){
            handleUpload(request, response,
                    (CallbackInterface) otherParam[0],
                    (String) otherParam[1],
                    (AsyncContext) otherParam[2],
                    (String) otherParam[3],
                    (String) otherParam[4],
                    otherParam[5],
                    otherParam[6],
                    otherParam[7],
                    otherParam[8]);
        }
        else if (otherParam.length == 10){
            handleUpload(request, response,
                    (CallbackInterface) otherParam[0],
                    (String) otherParam[1],
                    (AsyncContext) otherParam[2],
                    (String) otherParam[3],
                    (String) otherParam[4],
                    otherParam[5],
                    otherParam[6],
                    otherParam[7],
                    otherParam[8],
                    otherParam[9]);
        }
    }
}
