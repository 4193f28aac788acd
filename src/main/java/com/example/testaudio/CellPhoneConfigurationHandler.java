/*
 * A SAX callback handler that turns each cellphone element of the configuration XML into a
 * CellPhoneConfiguration. startElement builds a new object from the element's attributes,
 * endElement appends it to the list, and the caller reads the result from getListCellPhoneConf
 * after parsing ends. Element text is ignored, so every setting must come from an attribute.
 */
package com.example.testaudio;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CellPhoneConfigurationHandler extends DefaultHandler {

	/**
	 * Object for the cellphone element being parsed; replaced at each opening tag and appended at
	 * the matching closing tag.
	 */
	private CellPhoneConfiguration cellPhone = null;// CellPhone配置信息的实体类
	private List<CellPhoneConfiguration> listCellPhone = null;
	private String currentTagName = null;// 当前标签名

	public CellPhoneConfigurationHandler() {

	}

	/**
	 * startDocument replaces any list given here with a new empty list, so parsed entries never go
	 * into the caller's list.
	 */
	public CellPhoneConfigurationHandler(List<CellPhoneConfiguration> listCP) {
		this.listCellPhone = listCP;
	}

	public List<CellPhoneConfiguration> getListCellPhoneConf() {
		return listCellPhone;
	}

	// 该方法为解析到xml文档开始时运行，new出List并初始化
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		listCellPhone = new ArrayList<CellPhoneConfiguration>();
	}

	// 该方法为解析到xml元素开始标签时运行
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// 开始判断标签名
		this.currentTagName = localName;
		// Only cellphone elements produce an object; a missing attribute makes getValue return
		// null, and that field stays null.
		if (this.currentTagName.equals("cellphone")) {
			cellPhone = new CellPhoneConfiguration();
			cellPhone.setName(attributes.getValue("name"));
			cellPhone.setSendAlgoIndex(attributes.getValue("SendAlgoIndex"));
			cellPhone.setReceiveAlgoIndex(attributes.getValue("ReceiveAlgoIndex"));
			cellPhone.setWorkAudioVolum(attributes.getValue("WorkAudioVolum"));
			cellPhone.setMICGotNormalUARTWave(attributes.getValue("MICGotNormalUARTWave"));
			cellPhone.setLeftAudioChannelSendNormalUARTWave(attributes.getValue("LeftAudioChannelSendNormalUARTWave"));
			cellPhone.setRecordThreshold(attributes.getValue("RecordThreshold"));
			cellPhone.setSharpThreshold(attributes.getValue("SharpThreshold"));
			cellPhone.setStartLowLevelPoints(attributes.getValue("StartLowLevelPoints"));
		}
	}

	// 该方法为解析到xml文档中的内容时运行
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

	}

	// 此方法是遇到单个元素结束标签名时调用
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		this.currentTagName = localName;
		if (this.currentTagName.equals("cellphone"))// 遇到cellphone结束标签，就说明已经结束了，把封装好的对象加入到list中
		{
			this.listCellPhone.add(cellPhone);
		}
		// Reset after every closing tag, so the name never carries over to the next element.
		this.currentTagName = "";// 每解析完节点成功都把当前节点名清空
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
}
