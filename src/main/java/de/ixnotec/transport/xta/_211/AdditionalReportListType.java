package de.ixnotec.transport.xta._211;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AdditionalReportListType complex type: further reports of a transport report
 * (the first one is read as the process card).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalReportListType", propOrder = {
    "report"
})
public class AdditionalReportListType {

    // "required" only shapes the schema. JAXB does not enforce it on unmarshalling, so the list
    // can still be empty.
    @XmlElement(name = "Report", required = true)
    protected List<AdditionalReportListType.Report> report;

    /**
     * Live list, created on first access; add entries through it.
     */
    public List<AdditionalReportListType.Report> getReport() {
        // Created lazily so that getReport never returns null.
        if (report == null) {
            report = new ArrayList<AdditionalReportListType.Report>();
        }
        return this.report;
    }


    /**
     * <p>Java class for the anonymous type of the Report element; Data is base64Binary.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "data"
    })
    public static class Report {

        // JAXB decodes the base64Binary text into this array. The getter and setter pass the same
        // array through without copying.
        @XmlElement(name = "Data", required = true)
        protected byte[] data;

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] value) {
            this.data = value;
        }

    }

}
