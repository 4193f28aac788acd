/*
 * Static ZIP helpers. unZip extracts each entry of a stream under a target directory. zipFile
 * writes a single regular file as one entry into an open ZipOutputStream, named from rootpath.
 * Both copy data through an 8192-byte buffer.
 */
package com.syrerel.gas.plugins;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {
	private static final int BUFF_SIZE = 8192; 

	public static void unZip(InputStream resfis, String targetDir) throws Exception{
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(resfis));
		if (zis != null) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				try {
					String strEntry = entry.getName();
					// targetDir is joined by string concatenation, so it must end with a
					// separator, as in the ".../res/" that Update passes.
					File entryFile = new File(targetDir + strEntry);
					// 跳过解压到目标目录之外的条目
					String targetPath = new File(targetDir).getCanonicalPath() + File.separator;
					// Entries whose canonical path falls outside targetDir, such as names
					// containing "../", are skipped.
					if (!entryFile.getCanonicalPath().startsWith(targetPath)) {
						continue;
					}
					if(!entryFile.getParentFile().exists()){
						entryFile.getParentFile().mkdirs();
					}
					if (entry.isDirectory()) {
						entryFile.mkdirs();
					} else {
						byte[] data = new byte[BUFF_SIZE];
						FileOutputStream fos = new FileOutputStream(entryFile);
						while (true) {
							int count = zis.read(data);
							if (count == -1)
								break;
							fos.write(data, 0, count);
						}
						fos.flush();
						fos.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Both streams are closed here, so callers must not reuse resfis.
		resfis.close();
		zis.close();
	}
	
	
	 
	 public static void zipFile(File resFile, ZipOutputStream zipout, String rootpath)
		        throws FileNotFoundException, IOException {
		        // Adds a separator only when rootpath is not blank: "" gives "a.txt", while "docs"
		        // gives "docs/a.txt" where the separator is '/'.
		        rootpath = rootpath
		                + (rootpath.trim().length() == 0 ? "" : File.separator)
		                + resFile.getName();
		        // Re-decodes the name's ISO-8859-1 bytes as GB2312 before the name is used for the
		        // entry.
		        rootpath = new String(rootpath.getBytes("8859_1"), "GB2312");
		        // Only regular files are written; a directory adds nothing.
		        if (resFile.isFile()) {
		            byte buffer[] = new byte[BUFF_SIZE];
		            BufferedInputStream in = new BufferedInputStream(
		                new FileInputStream(resFile), BUFF_SIZE);
		            //ZipEntry将文件源信息及文件名，包括输入输出合成订制格式
		            ZipEntry entry = new ZipEntry(rootpath);
		            zipout.putNextEntry(entry);
		            int realLength;
		            while ((realLength = in.read(buffer)) != -1) {
		                zipout.write(buffer, 0, realLength);
		            }
		            in.close();
		            zipout.flush();
		            // Closes the entry only; the caller keeps zipout and must close it.
		            zipout.closeEntry();
		        } 
		    }

}
