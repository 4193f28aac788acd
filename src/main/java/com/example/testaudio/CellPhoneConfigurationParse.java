/*
 * Finds the configuration for one phone model by parsing the bundled cellphoneconfiguration.xml
 * with CellPhoneConfigurationHandler and searching the resulting list by name.
 */
package com.example.testaudio;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class CellPhoneConfigurationParse {

	public CellPhoneConfigurationParse() {
	}

	public CellPhoneConfiguration findMyCellPhoneVersion(String myCPVersion) {
		CellPhoneConfiguration cellPhone = null;
		// A relative name resolves inside this class's package; if the resource is missing the
		// stream is null, parse then throws, and the method returns null.
		InputStream xmlFile = CellPhoneConfigurationParse.class.getResourceAsStream("cellphoneconfiguration.xml");

		// 解析成功过后所有的cellphone配置对象就封装在这个handler里面，包括list
		CellPhoneConfigurationHandler handler = new CellPhoneConfigurationHandler();

		// 获取SAX解析工厂
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// 禁止解析外部实体（解析器不支持时忽略）
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		try {
			// 获取解析器
			SAXParser sp = factory.newSAXParser();
			// 解析，第一个参数是xml文件流，第二个形参为DefaultHandler类，必须要重写这个类，编写startElement(),characters(),endElement()等方法
			sp.parse(xmlFile, handler);
			xmlFile.close();
		} catch (Exception e) {
			// Any parse or I/O failure returns null, the same result as when no name matches.
			return cellPhone;
		}

		Iterator<CellPhoneConfiguration> iterator = handler.getListCellPhoneConf().iterator();
		while (iterator.hasNext()) {
			CellPhoneConfiguration tmpCellphone = iterator.next();
			// The first entry whose name exactly equals the argument wins; later entries with the
			// same name are ignored.
			if (tmpCellphone != null && myCPVersion.equals(tmpCellphone.name)) {
				cellPhone = tmpCellphone;
				break;
			}
		}

		return cellPhone;
	}

}
