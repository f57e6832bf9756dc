/*
 * Builds report output in two ways. Static methods fill Jasper reports from a JDBC connection, a
 * data source or parameters alone, and export them to a stream or a file as PDF, DOCX, XLS, HTML
 * or a JPG of one page; javax.print helpers find printers and send print jobs. Every fill overload
 * first calls reqCheckAndCompileJasperReportTemplate, which compiles the template folder when the
 * .jasper file is absent. Instances render JSON data as fixed-width text: the template array maps
 * data keys to column configs, values come from json and labels from dict, and renderPlain or
 * renderTyped walks the template recursively.
 */
package com.daldaria.common.tool;

import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.HtmlResourceHandler;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

import org.apache.commons.codec.binary.Base64;

/*
 * Report helper: Jasper report generation (stream / file), printing,
 * and fixed-width text rendering of JSON data through JSON templates.
 */
public class ToolReport {
	
	/**
	 * Values accepted as the type argument of doGenStream and doGenFile; "doc" produces DOCX
	 * output through JRDocxExporter, while jrxml and jasper mark source and compiled templates in
	 * reqCheckAndCompileJasperReportTemplate.
	 */
	public static final String FILE_EXT_PDF="pdf";
	public static final String FILE_EXT_DOC="doc";
	public static final String FILE_EXT_XLS="xls";
	public static final String FILE_EXT_HTML="html";
	public static final String FILE_EXT_JPG="jpg";
	public static final String FILE_EXT_JRXML="jrxml";
	
	public static final String FILE_EXT_JASPER="jasper";
	
	public static final String JSON_LOGO="logo";
	public static final String JSON_HEADER="header";
	public static final String JSON_BODY_HEADER="body_header";
	public static final String JSON_BODY_DETAIL="body_detail";
	public static final String JSON_BODY_FOOTER="body_footer";
	public static final String JSON_SUM="sum";
	public static final String JSON_FOOTER="footer";
	

	/**
	 * Type codes read from the "typ" entry of each template config by renderTyped; only 1, 2, 3,
	 * 4, 5, 10, 20 and 99 have a branch there, so a config with another code, such as 30, 40 or
	 * 88, writes nothing to its line.
	 */
	public static final int JSON_TYPE_String= 1;
	public static final int JSON_TYPE_Bool = 2;
	public static final int JSON_TYPE_Int = 3;
	public static final int JSON_TYPE_Date= 4;
	public static final int JSON_TYPE_Double= 5;
	public static final int JSON_TYPE_Label = 10;
	public static final int JSON_TYPE_Text = 20;
	public static final int JSON_TYPE_Logo = 30;
	public static final int JSON_TYPE_Barcode = 40;
	public static final int JSON_TYPE_JSObj = 88;
	public static final int JSON_TYPE_Array = 99;
	
	public static final String JSON_KEY_TYPE = "typ";
	
	/**
	 * Data whose values fill the template; in renderTyped scalar keys may be dotted paths, e.g.
	 * "customer.name" reads the name field of the customer object.
	 */
	JSONObject json;
	/**
	 * Maps a template key to fixed label text, used by label entries and by the label step of
	 * renderPlain.
	 */
	JSONObject dict;
	/**
	 * Layout: an array of objects, each mapping a data key to its column config; in renderTyped
	 * each object becomes one text line.
	 */
	JSONArray template;
	
	//region Print Section
	public static PrintService reqFindPrinter(String printerName, boolean ignoreDefault, DocFlavor flavor, AttributeSet attributeSet) {
      
		// These services are filtered by flavor and attributes, but the default service is looked
		// up separately, so it can be returned even when it does not match them.
		PrintService[] lstPrinter = PrintServiceLookup.lookupPrintServices(flavor, attributeSet);
		PrintService service = null;
        // Unless ignoreDefault is set, the default printer is the fallback when no name matches;
        // with ignoreDefault and no match the result is null.
        if (!ignoreDefault)
            service = PrintServiceLookup.lookupDefaultPrintService();

        for (PrintService printer : lstPrinter) {
        	System.out.println("Printer: " + printer.getName());
        	
            // Exact, case-sensitive name match; if several services share the name, the last one
            // listed wins.
            if (printer.getName().equals(printerName))
                service = printer;
        }

        return service;
    }
	
    public static List<PrintService> reqPrinters(DocFlavor df, AttributeSet aset) {
        // Arrays.asList gives a fixed-size view over the lookup array, so callers cannot add or
        // remove entries.
        PrintService[] pss = PrintServiceLookup.lookupPrintServices(df, aset);
        return Arrays.asList(pss);
    }
    //endregion

	//region Generate Report
    public static void doGenStream(String jrxml, String type, HashMap<String, Object> parameters, Connection conn, OutputStream oStream) throws Exception {

        // The check returns the .jasper path, compiling the folder first when that file is absent;
        // fillReport then loads the compiled report and runs its query on conn.
        JasperPrint jasperPrint = JasperFillManager.fillReport(reqCheckAndCompileJasperReportTemplate(jrxml), parameters, conn);
        
        doGenStream(jasperPrint, type, oStream);
        // The connection is closed here only after a successful export; if filling or exporting
        // throws, closing it is left to the caller.
        conn.close();
    }
    
    public static void doGenStream(String jrxml, String type, HashMap<String, Object> parameters, JRDataSource dss, OutputStream oStream) throws Exception {
    	
    	// Rows come from the data source instead of a connection query.
    	JasperPrint jasperPrint = JasperFillManager.fillReport(reqCheckAndCompileJasperReportTemplate(jrxml), parameters, dss);
        
    	doGenStream(jasperPrint, type, oStream);
    }
    
    public static void doGenStream(String jrxml, String type, HashMap<String, Object> parameters, OutputStream oStream) throws Exception {
    	
    	// With neither a connection nor a data source, the report is filled from parameters alone.
    	JasperPrint jasperPrint = JasperFillManager.fillReport(reqCheckAndCompileJasperReportTemplate(jrxml), parameters);
        
    	doGenStream(jasperPrint, type, oStream);
    	
    }
    
    public static void doGenStream(JasperPrint jasperPrint, String type, OutputStream oStream) throws Exception {

        // Switching on a null type throws NullPointerException; an unrecognised type falls to the
        // default branch and produces HTML.
        switch (type) {
            case FILE_EXT_PDF: {
                JRPdfExporter exporter = new JRPdfExporter();
                exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
                exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(oStream));
                exporter.exportReport();
                break;
            }
            case FILE_EXT_DOC: {
                JRDocxExporter exporter = new JRDocxExporter();
                exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
                exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(oStream));
                exporter.exportReport();
                break;
            }
            case FILE_EXT_XLS: {
                JRXlsExporter xlsExporter = new JRXlsExporter();
                xlsExporter.setExporterInput(new SimpleExporterInput(jasperPrint));
                xlsExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(oStream));
                xlsExporter.exportReport();
                break;
            }
            case FILE_EXT_HTML: {
                HtmlExporter exporter = new HtmlExporter();
                exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
                SimpleHtmlExporterOutput simpleHtmlExporterOutput = new SimpleHtmlExporterOutput(oStream);
                // images are embedded inline as base64 data URIs
                simpleHtmlExporterOutput.setImageHandler(new HtmlResourceHandler() {

                    // Holds one data URI per resource id for this export only; handleResource
                    // stores it as images are written, and getResourcePath hands it back as the
                    // image path, so an id never handled resolves to null.
                    Map<String, String> resources = new HashMap<>();

                    @Override
                    public void handleResource(String id, byte[] data) {
                        System.err.println("id" + id);
                        resources.put(id, "data:image/jpg;base64," + Base64.encodeBase64String(data));
                    }

                    @Override
                    public String getResourcePath(String id) {
                        return resources.get(id);
                    }
                });
                exporter.setExporterOutput(simpleHtmlExporterOutput);
                exporter.exportReport();
                break;
            }
            case FILE_EXT_JPG: {
                // Only page 0 is rendered, at zoom 1.0, so later pages are absent from the image.
                BufferedImage rendered_image = (BufferedImage) JasperPrintManager.printPageToImage(jasperPrint, 0, 1.0f);
                ImageIO.write(rendered_image, "jpg", oStream);
                break;
            }
            default: {
                // Plain HTML export with no image handler, unlike the html branch above.
                HtmlExporter exporter = new HtmlExporter();
                exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
                exporter.setExporterOutput(new SimpleHtmlExporterOutput(oStream));
                exporter.exportReport();
                break;
            }
        }
    }

	  public static void doGenFile(String jrxml, String type, HashMap<String, Object> parameters, Connection conn, String outputFolder, String fileName) throws Exception {
	        // Unlike the stream overload, this one leaves the connection open.
	        JasperPrint jasperPrint = JasperFillManager.fillReport(reqCheckAndCompileJasperReportTemplate(jrxml), parameters, conn);
	        doGenFile(jasperPrint, type, outputFolder, fileName);
	    }
	  
	  public static void doGenFile(String jrxml, String type, HashMap<String, Object> parameters, JRDataSource dss, String outputFolder, String fileName) throws Exception {
	        JasperPrint jasperPrint = JasperFillManager.fillReport(reqCheckAndCompileJasperReportTemplate(jrxml), parameters, dss);
	        doGenFile(jasperPrint, type, outputFolder, fileName);
	    }
	  
	  public static void doGenFile(String jrxml, String type, HashMap<String, Object> parameters, String outputFolder, String fileName) throws Exception {
	        JasperPrint jasperPrint = JasperFillManager.fillReport(reqCheckAndCompileJasperReportTemplate(jrxml), parameters);
	        doGenFile(jasperPrint, type, outputFolder, fileName);
	    }
	  
	  public static void doGenFile(JasperPrint jasperPrint, String type, String outputFolder, String fileName) throws Exception {

	        // The folder, including missing parents, is created before any exporter opens its
	        // output path.
	        File outFolder = new File(outputFolder);

	        if (!outFolder.exists())
	        {
	            outFolder.mkdirs();
	        }

	        // Each branch writes to outputFolder joined with fileName; fileName is used as given,
	        // so the caller chooses its extension.
	        switch (type) {
	            case FILE_EXT_PDF:
	                JRPdfExporter exporter = new JRPdfExporter();

	                exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
	                exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(outputFolder + File.separator + fileName));
	                exporter.exportReport();
	                break;
	            case FILE_EXT_DOC:
	                JRDocxExporter docxExporter = new JRDocxExporter();

	                docxExporter.setExporterInput(new SimpleExporterInput(jasperPrint));
	                docxExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(outputFolder + File.separator + fileName));

	                docxExporter.exportReport();
	                break;
	            case FILE_EXT_HTML:
	                JasperExportManager.exportReportToHtmlFile(jasperPrint, outputFolder + File.separator + fileName);
	                break;
	            case FILE_EXT_JPG:
	                // Only page 0 is written, here at zoom 1.6 rather than the 1.0 of the stream
	                // variant; try-with-resources closes the file after ImageIO writes it.
	                BufferedImage rendered_image = (BufferedImage) JasperPrintManager.printPageToImage(jasperPrint, 0, 1.6f);
	                try (FileOutputStream out = new FileOutputStream(outputFolder + File.separator + fileName)) {
	                    ImageIO.write(rendered_image, "jpg", out);
	                }
	                break;
	            case FILE_EXT_XLS:
	                JRXlsExporter xlsExporter = new JRXlsExporter();

	                xlsExporter.setExporterInput(new SimpleExporterInput(jasperPrint));
	                xlsExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(outputFolder + File.separator + fileName));

	                xlsExporter.exportReport();
	                break;
	            // An unknown type returns without writing a file or raising an error.
	            default:
	                break;
	        }
	    }
    //endregion

    //region Print Section
    public static void doPrint(PrintService printService, Object direction, DocFlavor type, Attribute... printConfigs) throws Exception {

        DocPrintJob printJob = printService.createPrintJob();

        // direction is the print data itself; SimpleDoc requires it to be an instance of the
        // flavor's representation class, such as an InputStream for a stream flavor.
        Doc document = new SimpleDoc(direction, type, null);

        PrintRequestAttributeSet aset = null;
        // Varargs with no arguments yield an empty array, not null, so aset is then an empty set;
        // it stays null only when null is passed explicitly.
        if (printConfigs != null) {
            aset = new HashPrintRequestAttributeSet();
            for (Attribute o : printConfigs) {
                aset.add(o);
            }
        }

        printJob.print(document, aset);
    }
    //endregion

	// region Template Section
    
    public ToolReport() { }
    
    /**
     * The references are stored as passed; row renderers created for arrays share dict with this
     * instance.
     */
    public ToolReport(JSONObject json, JSONObject dict, JSONArray template) {
    	this.json = json;
    	this.dict = dict;
    	this.template = template;
    }
    
    // typ: 1 string / 2 bool / 3 int / 4 date / 5 double / 10 label / 20 text / 99 array
    public String reqBuildWithType() {
    	// Returns fixed-column lines, each starting as 50 spaces before fields are written over
    	// them.
    	return renderTyped(template);
    }
    
    public String reqBuild() {
    	// Returns fields appended one after another, each padded or cut to its width, with one
    	// line per template object.
    	return renderPlain(template);
    }
    
    /**
     * Config keys: "o" is the column, read only by renderTyped; "l" is the exact field width; "a"
     * is the alignment, where missing or 1 pads on the right and writes from the column, and any
     * other value pads on the left and ends at the column; "v" is fixed text.
     */
    final String offsetKey		= "o";
    final String lengthKey 	= "l";
    final String alignKey 		= "a";
    final String valueKey 		= "v";
    
    private String renderPlain(Object obj) {
    	String str = "";
    	
    	// null
    	if (obj == null) {
    		return str;
    	}
    	
    	// object
    	JSONObject jsonObject = null;
    	// A failed cast is swallowed, leaving jsonObject null so the array and scalar branches are
    	// tried next.
    	try {
    		jsonObject = (JSONObject) obj;
    	} catch (Exception e1) { }
    	if (jsonObject != null) {
    		Iterator<String> keystr = jsonObject.keySet().iterator();
    		while (keystr.hasNext()) {
    			String key = keystr.next();
    			// Each template key maps to its config, while the value for that key comes from
    			// this instance's json, not from the template.
    			JSONObject cfg = (JSONObject) jsonObject.get(key);
    			Object val = this.json.get(key);
    			// array
    			try {
    				// A value that is not an array fails the cast and is caught, and a missing
    				// value gives null; either way the key falls through to the fixed-text, label
    				// and plain-value steps.
    				JSONArray arr = (JSONArray) val;
    				if (arr != null) {
    					// For an array value cfg itself is the row layout: each element becomes
    					// the data of a new ToolReport whose template holds only cfg, so each row
    					// ends with its own newline.
    					JSONArray arrT = new JSONArray();
    					arrT.add(cfg);
    					// ghi mỗi dòng ra một line
    					for (Object arrVal : arr) {
    						ToolReport arrU = new ToolReport((JSONObject) arrVal, this.dict, arrT);
    						str += arrU.reqBuild();
    					}
    					continue;
    				}
    			} catch (Exception e) {}
    			
    			// config
    			Long offset 	= (Long) cfg.get(offsetKey);
    			Long len 			= (Long) cfg.get(lengthKey);
    			Long align 		= (Long) cfg.get(alignKey);
    			String vVal = (String) cfg.get(valueKey);
    			
    			if (align == null) {
    				// left
    				align = 1L;
    			}
    			
    			// Fixed text takes precedence over data: vVal longer than len is cut, otherwise
    			// padded to len, e.g. "Total" with l=8 and a=1 gives "Total   ", followed by a
    			// literal " end".
    			if (vVal != null) {
    				// set string
    				str += (vVal.length() > len.intValue()) ? 
    						vVal.substring(0, len.intValue()) : 
    						align.equals(1L) ? reqPadRight(vVal, len.intValue()) : reqPadLeft(vVal, len.intValue());
    				str += " end";
						continue;
    			}
    			
    			// label from dict
    			try {
    				// Next the dict label for the key is tried; a null dict or a missing "l"
    				// throws here and is swallowed, so the key moves on to the value step.
    				key = (String) this.dict.get(key);
    				if (key != null) {
    					str += (key.length() > len.intValue()) ? 
    							key.substring(0, len.intValue()) : 
    							align.equals(1L) ? reqPadRight(key, len.intValue()) : reqPadLeft(key, len.intValue());
    					str += " end";
    					continue;
    				}
    			} catch (Exception e) { }
    			
    			// nested object, else plain value
    			try {
    				// A nested object value is rendered recursively; any other value fails the
    				// cast and is written through toString, while a null value or missing width is
    				// swallowed and adds nothing.
    				JSONObject obj2 = (JSONObject) val;
    				str += renderPlain(obj2);
    			} catch (Exception e2) {
    				try {
    					key = val.toString();
    					str += (key.length() > len.intValue()) ? 
      						key.substring(0, len.intValue()) : 
      						align.equals(1L) ? reqPadRight(key, len.intValue()) : reqPadLeft(key, len.intValue());
    				} catch (Exception e3) { }
    			}
    		}
    		
    		// Each object rendering ends its line here, including the row renderings built for
    		// arrays.
    		str += "\n";
    		return str;
    	}
    	
    	// array
    	JSONArray jsonArray = null;
    	try {
    		jsonArray = (JSONArray) obj;
    	} catch (Exception e1) { }
    	if (jsonArray != null) {
    		// Arrays concatenate the renderings of their elements; anything else falls through to
    		// toString.
    		for (Object obj2 : jsonArray) {
    			str += renderPlain(obj2);
    		}
    		return str;
    	}
    	
    	// other value
    	str = obj.toString();
    	return str;
    }
    
    private String renderTyped(Object obj) {
    	// Each object starts as a blank 50-character line plus a newline; reqReplace writes fields
    	// over it, so offset plus width must stay within the line or substring throws.
    	String str = reqPadLeft("", 50);
    	str += "\n";
    	
    	// null
    	if (obj == null) {
    		return str;
    	}
    	
    	// object
    	JSONObject jsonObject = null;
    	try {
    		jsonObject = (JSONObject) obj;
    	} catch (Exception e1) { }
    	if (jsonObject != null) {
    		Iterator<String> keystr = jsonObject.keySet().iterator();
    		while (keystr.hasNext()) {
    			String key = keystr.next();
    			JSONObject cfg = (JSONObject) jsonObject.get(key);
    			
    			// get type
    			int type = -1;
    			// A missing or non-numeric "typ" leaves type at -1, which reaches the default case
    			// and writes nothing.
    			try {
    				type = ((Long) cfg.get("typ")).intValue();
    			} catch (Exception e) { }

    			// array
    			if (type == JSON_TYPE_Array) {
    				// Array data is read with a plain key, not a dotted path.
    				JSONArray arr = (JSONArray) this.json.get(key);
    				if (arr != null) {
    					JSONArray arrT = new JSONArray();
    					// Removes typ from a copy of the template entry so that inside each row its
    					// keys are only field configs. The caller's template keeps its typ for
    					// later builds.
    					JSONObject rowCfg = (JSONObject) cfg.clone();
    					rowCfg.remove("typ");
    					arrT.add(rowCfg);
    					// The line built so far is replaced by the concatenated row lines; each
    					// row goes through its own renderTyped and so yields its own 50-column
    					// line.
    					str = "";
    					// ghi mỗi dòng ra một line
    					for (Object arrVal : arr) {
    						ToolReport arrU = new ToolReport((JSONObject) arrVal, this.dict, arrT);
    						str += arrU.reqBuildWithType();
    					}
    				}
    				continue;
    			}
    			
    			// config
    			Long offset 	= (Long) cfg.get(offsetKey);
    			// For string, bool, int, date, double and text types a missing "o" or "l" throws
    			// NullPointerException out of the build; the label case catches it instead.
    			Long len	 		= (Long) cfg.get(lengthKey);
    			Long align 		= (Long) cfg.get(alignKey);
    			
    			if (align == null) {
    				// left
    				align = 1L;
    			}
    			
    			switch (type) {
    			
				case JSON_TYPE_String:
				{
					// Dotted keys are resolved through nested objects, and a missing value writes
					// a blank field of width len; a value that is not a String throws
					// ClassCastException here, whereas the other scalar types use toString.
					Object val = reqFromJSONMultiLevel(key, this.json);
					key = val == null ? "" : (String) val;
					// Example: value "ABC", l=6, o=2, a=1 gives "ABC   " over columns 2 to 7 of
					// the blank line; with a=2 and o=10 the field is "   ABC" and fills columns 4
					// to 9, ending just before column 10.
					str = reqReplace(str, 
							(key.length() > len.intValue()) ? 
									key.substring(0, len.intValue()) : 
									align.equals(1L) ? reqPadRight(key, len.intValue()) : reqPadLeft(key, len.intValue()),
							offset.intValue(),
							align.equals(1L));
					break;
				}
				case JSON_TYPE_Bool:
				{
					Object val = reqFromJSONMultiLevel(key, this.json);
					key = val == null ? "" : val.toString();
					str = reqReplace(str,
							(key.length() > len.intValue()) ? 
									key.substring(0, len.intValue()) : 
									align.equals(1L) ? reqPadRight(key, len.intValue()) : reqPadLeft(key, len.intValue()),
							offset.intValue(),
							align.equals(1L));
					break;
				}
				
				case JSON_TYPE_Int:
				{
					Object val = reqFromJSONMultiLevel(key, this.json);
					key = val == null ? "" : val.toString();
					str = reqReplace(str,
							(key.length() > len.intValue()) ? 
									key.substring(0, len.intValue()) : 
									align.equals(1L) ? reqPadRight(key, len.intValue()) : reqPadLeft(key, len.intValue()),
							offset.intValue(),
							align.equals(1L));
					break;
				}
				
				case JSON_TYPE_Date:
				{
					Object val = reqFromJSONMultiLevel(key, this.json);
					key = val == null ? "" : val.toString();
					str = reqReplace(str,
							(key.length() > len.intValue()) ? 
									key.substring(0, len.intValue()) : 
									align.equals(1L) ? reqPadRight(key, len.intValue()) : reqPadLeft(key, len.intValue()),
							offset.intValue(),
							align.equals(1L));
					break;
				}
				
				case JSON_TYPE_Double:
				{
					Object val = reqFromJSONMultiLevel(key, this.json);
					key = val == null ? "" : val.toString();
					str = reqReplace(str,
							(key.length() > len.intValue()) ? 
									key.substring(0, len.intValue()) : 
									align.equals(1L) ? reqPadRight(key, len.intValue()) : reqPadLeft(key, len.intValue()),
							offset.intValue(),
							align.equals(1L));
					break;
				}
					
				case JSON_TYPE_Label:
				{
					try {
	    				// Label text comes only from dict and no data value is read; a key missing
	    				// from dict leaves the line unchanged.
	    				key = (String) dict.get(key);
	    				if (key != null) {
	    					str = reqReplace(str, 
	    							(key.length() > len.intValue()) ? 
	  	  							key.substring(0, len.intValue()) :
	  	  							align.equals(1L) ? reqPadRight(key, len.intValue()) : reqPadLeft(key, len.intValue()), 
	  	  							offset.intValue(), 
	  	  							align.equals(1L));
	    				}
	    			} catch (Exception e) { }
					break;
				}

				case JSON_TYPE_Text:
				{
					// Text entries write the config's own "v" string at the column; without "v"
					// nothing is written.
					String vVal = (String) cfg.get(valueKey);
					if (vVal != null) {
						// set string
						str = reqReplace(str, 
								(vVal.length() > len.intValue()) ?
										vVal.substring(0, len.intValue()) :
										align.equals(1L) ? reqPadRight(vVal, len.intValue()) : reqPadLeft(vVal, len.intValue()),
								offset.intValue(),
								align.equals(1L));
					}
					break;
				}
					
				default:
					break;
				}
    		}
    		
    		// One line per template object; its trailing newline survives unless a field is
    		// written over it.
    		return str;
    	}
    	
    	// array
    	JSONArray jsonArray = null;
    	try {
    		jsonArray = (JSONArray) obj;
    	} catch (Exception e1) { }
    	if (jsonArray != null) {
    		// For arrays the initial blank line is dropped, so only the element lines are
    		// returned.
    		str = "";
    		for (Object obj2 : jsonArray) {
    			str += renderTyped(obj2);
    		}
    		return str;
    	}
    	
    	// other value
    	str = obj.toString();
    	return str;
    }
    
    // overwrites origin with added, starting at offset (from left) or ending at offset (from right)
    public static String reqReplace(String origin, String added, int offset, boolean isFromLeft) {
    	String str = "";
    	if (isFromLeft) {
    		// From the left, added starts at offset and replaces as many characters as it has,
    		// keeping the length: 10 spaces with "AB" at offset 3 gives "   AB     "; this needs
    		// offset + added.length() <= origin.length().
    		str = origin.substring(0, offset) + added + origin.substring(offset + added.length());
    	} else {
    		// From the right, added ends just before offset, e.g. "AB" at offset 5 fills columns 3
    		// and 4; this needs offset >= added.length().
    		str = origin.substring(0,  offset - added.length()) + added + origin.substring(offset);
    	}
    	return str;
    }
    
    public static String reqPadRight(String s, int n) {
    	// Left-justifies s in a field of at least n characters; longer strings are not cut, so
    	// callers truncate first.
    	return String.format("%1$-" + n + "s", s);  
    }
    
    public static String reqPadLeft(String s, int n) {
    	// Right-justifies s, e.g. reqPadLeft("7", 3) gives "  7".
    	return String.format("%1$" + n + "s", s); 
    }
    
	public static Object reqFromJSONMultiLevel(String key, JSONObject obj) {
		// Pattern.quote makes the dot a literal separator rather than a regex wildcard.
		String[] keys = key.split(Pattern.quote("."));
		Object o = null;
		if (keys.length == 0) {
			return "";
		}
		if (keys.length == 1) {
			// A key without dots is a direct lookup.
			return obj.get(keys[0]);
		}
		// Drops the first segment and its dot and descends: "a.b.c" reads obj.get("a") as an
		// object and looks up "b.c" there; a missing intermediate object makes the next call throw
		// NullPointerException.
		return reqFromJSONMultiLevel(key.substring(keys[0].length() + 1), (JSONObject) obj.get(keys[0]));
	}
	// endregion
	
  //region Compile Section
    public static String reqCheckAndCompileJasperReportTemplate(String jrxml) throws Exception {
        // Every ".jrxml" in the path is replaced, and a path already naming a .jasper file comes
        // back unchanged, so a compiled report can be passed directly.
        String jasper = jrxml.replace("." + FILE_EXT_JRXML, "." + FILE_EXT_JASPER);
        
        File f=new java.io.File(jasper);
    	final String jasperName = f.getName();

        // Only existence is checked, so an edited .jrxml is not recompiled while its .jasper is
        // present; the path needs a parent directory, since getParentFile otherwise returns null.
        String[] files = new File(jrxml).getParentFile().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return jasperName.equals(name);
            }
        });

        // list returns null when the parent is not a readable directory, which also leads to
        // compilation.
        if (files == null || files.length == 0) {
            // chưa biên dịch => biên dịch nó.
            doCompileJasperReportTemplate(jrxml);
        }

        return jasper;
    }

    public static void doCompileJasperReportTemplate(String jrxml) throws Exception {

        File tmpDir = new File(jrxml).getParentFile();

        // Every name containing ".jrxml" in the folder is compiled, not just the requested one,
        // and existing .jasper files are overwritten.
        String[] lstFiles = tmpDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.contains("." + FILE_EXT_JRXML);
            }
        });
        String absPath = tmpDir.getAbsolutePath();

        // A template that fails to compile is printed and skipped, so the remaining ones still
        // compile.
        for (int i = 0; i < lstFiles.length; i++) {
            try {
                JasperCompileManager.compileReportToFile(absPath + File.separator + lstFiles[i], absPath + File.separator + lstFiles[i].replace("." + FILE_EXT_JRXML, "." + FILE_EXT_JASPER));
            } catch (JRException e) {
                e.printStackTrace();
            }

        }
    }
  //endregion
    
    public static void main(String[] args) throws Exception {
		// Manual entry point that prints the path of a generated ticket image.
		System.out.println(generateTicketImage());
    }
    
    private static String generateTicketImage() throws Exception {
    	String URL = "jdbc:mysql://db.example:3306/EC_V3";
    	String LOGIN = "<db_user>";
    	String PASSWORD = "<db_password>";
		// The database name gets the "_001" suffix, and the credentials go in as URL query
		// parameters.
		String CONN_STR = URL + "_" + "001?user=" + LOGIN + "&password=" +  PASSWORD;
    	Connection connection = DriverManager.getConnection(CONN_STR);
		// The output name is the current time in milliseconds followed by "_.jpg".
		String TICKET_FILE = new Date().getTime() + "_" + "." + ToolReport.FILE_EXT_JPG;
    	try {
    		// Passing the .jasper path directly skips compilation when that file exists; the fill
    		// runs against the connection with no parameters and writes page 0 as a JPG.
    		doGenFile("C:/Users/report-user/JaspersoftWorkspace/EMv2/Reports/INV/Ticket.jasper", 
    			ToolReport.FILE_EXT_JPG, null, connection, 
    			"C:/Downloads/Report/tmp/", TICKET_FILE);
    	} catch (Exception ex) {
    		connection.close();
		}
    	// The folder joined with the generated name is returned; an exception from doGenFile is
    	// caught above, and the path is returned either way.
    	return "C:/Downloads/Report/tmp/" + TICKET_FILE;
    }
}
