/*
 * Holds one phone's audio settings as plain strings. CellPhoneConfigurationHandler fills one field
 * per XML attribute while parsing, and CellPhoneConfigurationParse looks an object up by name.
 * Nothing is validated or converted here, so numeric settings stay as text, and any field whose
 * attribute was absent stays null.
 */
package com.example.testaudio;

public class CellPhoneConfiguration {

	/**
	 * CellPhoneConfigurationParse matches this against the requested model with String.equals, so
	 * the comparison is exact and case-sensitive.
	 */
	String name = null;
	/**
	 * The algorithm indices are kept as text, so a caller that needs a number must parse it and
	 * handle a null or non-numeric value.
	 */
	String sendAlgoIndex = null;
	String receiveAlgoIndex = null;
	String workAudioVolum = null;
	String micGotNormalUARTWave = null;
	String leftAudioChannelSendNormalUARTWave = null;
	/**
	 * The thresholds and point count are also raw attribute text, unchecked for range or format.
	 */
	String recordThreshold = null;
	String sharpThreshold = null;
	String startLowLevelPoints = null;

	public CellPhoneConfiguration() {
	}

	/**
	 * Sets only the name and the two algorithm indices; the other six settings stay null.
	 */
	public CellPhoneConfiguration(String name, String send_idx, String receivd_idx) {
		this.name = name;
		this.sendAlgoIndex = send_idx;
		this.receiveAlgoIndex = receivd_idx;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSendAlgoIndex(String send_idx) {
		this.sendAlgoIndex = send_idx;
	}

	public String getSendAlgoIndexe() {
		return sendAlgoIndex;
	}

	public void setReceiveAlgoIndex(String receivd_idx) {
		this.receiveAlgoIndex = receivd_idx;
	}

	public String getReceiveAlgoIndex() {
		return receiveAlgoIndex;
	}

	public void setWorkAudioVolum(String auVolum) {
		this.workAudioVolum = auVolum;
	}

	public String getWorkAudioVolum() {
		return workAudioVolum;
	}

	public void setMICGotNormalUARTWave(String micGotNormalUARTWave) {
		this.micGotNormalUARTWave = micGotNormalUARTWave;
	}

	public String getMICGotNormalUARTWave() {
		return micGotNormalUARTWave;
	}

	public void setLeftAudioChannelSendNormalUARTWave(String leftAudioChannelSendNormalUARTWave) {
		this.leftAudioChannelSendNormalUARTWave = leftAudioChannelSendNormalUARTWave;
	}

	public String getLeftAudioChannelSendNormalUARTWave() {
		return leftAudioChannelSendNormalUARTWave;
	}

	public void setRecordThreshold(String recordThreshold) {
		this.recordThreshold = recordThreshold;
	}

	public String getRecordThreshold() {
		return recordThreshold;
	}

	public void setSharpThreshold(String sharpThreshold) {
		this.sharpThreshold = sharpThreshold;
	}

	public String getSharpThreshold() {
		return sharpThreshold;
	}

	public void setStartLowLevelPoints(String startLowLevelPoints) {
		this.startLowLevelPoints = startLowLevelPoints;
	}

	public String getStartLowLevelPoints() {
		return startLowLevelPoints;
	}

	/**
	 * Lists all nine fields as name=value pairs, each followed by CRLF; a null field prints as the
	 * text null.
	 */
	@Override
	public String toString() {
		return "CellPhoneConfiguration \r\n" + "name=" + name + "\r\n" + "sendAlgoIndex=" + sendAlgoIndex + "\r\n"
				+ "receiveAlgoIndex=" + receiveAlgoIndex + "\r\n" + "workAudioVolum=" + workAudioVolum + "\r\n"
				+ "MICGotNormalUARTWave=" + micGotNormalUARTWave + "\r\n" + "LeftAudioChannelSendNormalUARTWave="
				+ leftAudioChannelSendNormalUARTWave + "\r\n" + "RecordThreshold=" + recordThreshold + "\r\n"
				+ "SharpThreshold=" + sharpThreshold + "\r\n" + "StartLowLevelPoints=" + startLowLevelPoints + "\r\n";
	}
}
