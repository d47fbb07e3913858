<osci:Inspection>
<osci:Timestamp><osci:Plain>${creationTime}</osci:Plain></osci:Timestamp>
<ds:X509IssuerName>${issuerName}</ds:X509IssuerName>
<osci:X509SerialNumber>${serialNumber}</osci:X509SerialNumber>
<osci:CertType>CipherCertificateOriginator</osci:CertType>
<osci:MathResult>${mathResult}</osci:MathResult>
<osci:OfflineResult>${offlineResult}</osci:OfflineResult>
</osci:Inspection>
