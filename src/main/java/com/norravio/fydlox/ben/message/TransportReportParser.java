/*
 * Turns a transport report object back into XML text with JAXB.
 */
package com.norravio.fydlox.ben.message;

import de.ixnotec.transport.xta._211.TransportReport;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransportReportParser {

    private static final Logger LOGGER = LogManager.getLogger(TransportReportParser.class);

    /**
     * A new JAXB context and marshaller are built on every call, so the method keeps no state
     * between calls.
     */
    public static String extractRawTransportReport(TransportReport transportReport) {
        try {
            // Create marshaller
            JAXBContext contextMarshall = JAXBContext.newInstance(TransportReport.class);
            Marshaller marshaller = contextMarshall.createMarshaller();
            // Formatted output adds line breaks and indentation, so the result spans several
            // lines.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            // Marshal to string
            StringWriter writer = new StringWriter();
            marshaller.marshal(transportReport, writer);
            return writer.toString();

        } catch (Exception e) {
            LOGGER.error("Failed to extract raw transport report", e);
            // Any failure is logged, then rethrown unchecked with the original cause.
            throw new RuntimeException(e);
        }
    }
}
