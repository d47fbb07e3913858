/* Stand-in for the beA SDK's DateConverterUtil: converts java.util.Date to XMLGregorianCalendar. */
package de.brak.bea.application.dto.converter;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class DateConverterUtil {

    private DateConverterUtil() {
    }

    /** The same instant in the default time zone. */
    public static XMLGregorianCalendar convertToXMLDate(Date date) throws DatatypeConfigurationException {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
    }
}
