/*
 * JAXB binding of the TransportReport root element; XmlRootElement lets it be unmarshalled
 * directly. Its children are bound in propOrder sequence: MessageMetaData, ReportTime,
 * MessageStatus, then the optional AdditionalReports.
 */
package de.ixnotec.transport.xta._211;

import eu.calvilia.ws._2014._10.transport.MessageMetaData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for the anonymous type of the TransportReport element: metadata, report time and
 * status of one message, plus optional additional reports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageMetaData",
    "reportTime",
    "messageStatus",
    "additionalReports"
})
@XmlRootElement(name = "TransportReport")
public class TransportReport {

    // Only this element overrides the namespace, reusing the MessageMetaData type of the 2014/10
    // transport package.
    @XmlElement(name = "MessageMetaData", namespace = "http://www.calvilia.eu/ws/2014/10/transport", required = true)
    protected MessageMetaData messageMetaData;
    // Bound as xs:dateTime; XMLGregorianCalendar keeps the time zone field exactly as received.
    @XmlElement(name = "ReportTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar reportTime;
    @XmlElement(name = "MessageStatus", required = true)
    protected MessageStatusType messageStatus;
    // Optional; null when the report has no AdditionalReports element, so check it before calling
    // getReport() on it.
    @XmlElement(name = "AdditionalReports")
    protected AdditionalReportListType additionalReports;

    public MessageMetaData getMessageMetaData() {
        return messageMetaData;
    }

    public void setMessageMetaData(MessageMetaData value) {
        this.messageMetaData = value;
    }

    // JAXB does not enforce required on unmarshal, so this can still return null for a report
    // lacking ReportTime.
    public XMLGregorianCalendar getReportTime() {
        return reportTime;
    }

    public void setReportTime(XMLGregorianCalendar value) {
        this.reportTime = value;
    }

    public MessageStatusType getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatusType value) {
        this.messageStatus = value;
    }

    public AdditionalReportListType getAdditionalReports() {
        return additionalReports;
    }

    public void setAdditionalReports(AdditionalReportListType value) {
        this.additionalReports = value;
    }

}
