/*
 * Wraps a payload in a record that starts with the byte 0x70, then a length field, then the
 * payload. setRecord builds a new array on each call and stores the total size, which the two
 * getters then return.
 */
package com.evvalio.pmaextension.application.emv;

public class TLVRecord {

  private byte[] m_recordData;

  private int m_recordLength;

  private final static int maxRecordLength = 252;

  public TLVRecord() {
    m_recordData = new byte[maxRecordLength];
  }


  public byte[] setRecord(byte[] recordData) throws RecordException {

    m_recordLength = recordData.length;
    int lengthLength = 0;

    // A payload under 128 bytes takes one length byte. A payload of 128 to 252 bytes takes 0x81
    // plus one byte, so 200 bytes gives 70 81 C8 and a 203-byte record.
    if (m_recordLength < 128)
      lengthLength = 2;
    else if (128 <= m_recordLength & m_recordLength <= maxRecordLength)
      lengthLength = 3;
    else
      throw new RecordException("Record Too Large");

    m_recordData = new byte[lengthLength + m_recordLength];
    m_recordData[0] = 0x70;

    if (lengthLength == 2)
      m_recordData[1] = (byte) m_recordLength;
    else {
      m_recordData[1] = (byte) 0x81;
      m_recordData[2] = (byte) m_recordLength;
    }

    System.arraycopy(recordData, 0, m_recordData, lengthLength, m_recordLength);

    // From here on the field holds the whole record size, header included, not the payload size.
    m_recordLength += lengthLength;

    return m_recordData;
  }

  public int getRecordLength() {
    return m_recordLength;
  }

  public byte[] getRecord() {
    return m_recordData;
  }

}
