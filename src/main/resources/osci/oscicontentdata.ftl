<?xml version="1.0" encoding="UTF-8"?>
<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/" xmlns:osci="http://www.osci.de/2002/04/osci" xmlns:ds="http://www.w3.org/2000/09/xmldsig#">
<soap:Header>
<osci:ProcessCardBundle>
<osci:MessageId>${messageIdBase64}</osci:MessageId>
<osci:ProcessCard>
<osci:Creation><osci:Plain>${creationTime}</osci:Plain></osci:Creation>
</osci:ProcessCard>
<osci:InspectionReport>
${inspectionReport}
</osci:InspectionReport>
</osci:ProcessCardBundle>
<osci:Subject>${osciSubject!""}</osci:Subject>
<osci:NonIntermediaryCertificates>
${originator_signature}
<#list signature_certificates as certificate>
${certificate}
</#list>
<#list cipher_certificates as certificate>
${certificate}
</#list>
<osci:CipherCertificateOriginator Id="originator_cipher">
<ds:X509Data><ds:X509Certificate>${originator_cert}</ds:X509Certificate></ds:X509Data>
</osci:CipherCertificateOriginator>
<osci:CipherCertificateAddressee Id="addressee_cipher">
<ds:X509Data><ds:X509Certificate>${addressee_cert}</ds:X509Certificate></ds:X509Data>
</osci:CipherCertificateAddressee>
</osci:NonIntermediaryCertificates>
</soap:Header>
<soap:Body>
<osci:ContentPackage>
${coco}
${vhn}
</osci:ContentPackage>
<#list mimeattachments as attachment>
${attachment}
</#list>
</soap:Body>
</soap:Envelope>
