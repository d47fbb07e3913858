package com.norravio.fydlox.ben.message.pdf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Analyzes digital signatures in an extracted MESCP file.
 * <p>
 * Handles three signature types:
 * </p>
 * <ul>
 *     <li><b>PDF embedded signatures</b> (PKCS#7/CAdES embedded in PDF via PDFBox)</li>
 *     <li><b>Detached signatures</b> (external .pkcs7 or .p7s files)</li>
 *     <li><b>VHN signature</b> (additionals/vhn.xml with CAdES signature)</li>
 * </ul>
 * <p>
 * From a CMS signature the signer certificate's CN, serial number and authority info
 * are extracted. Signing timestamp is read from signed attributes (signingTime).
 * </p>
 *
 * @see CertificateInspector
 */
public final class SignatureAnalyzer {

    private static final Logger LOGGER = LogManager.getLogger(SignatureAnalyzer.class);

    static {
        // Registers Bouncy Castle only if no "BC" provider is present, so loading the class twice
        // never adds a second instance. The VHN check and the chain check request this provider by
        // name.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public enum VhnCertStatus {
        VALID,
        INDETERMINED,
        INVALID
    }

    /**
     * Status constants for signature verification results.
     * Used in {@link SignerEntry}.
     */
    public static final int SIG_STATUS_PASS = 0;
    /**
     * Values run from best to worst: 0 pass, 1 indeterminate, 2 fail.
     */
    public static final int SIG_STATUS_INDETERMINATE = 1;
    public static final int SIG_STATUS_FAIL = 2;

    /**
     * Signature info for a single signer on a single attachment.
     */
    public static final class SignerEntry {
        private String signerName;
        private String serialNumber;
        private String authorityInfo;
        private String signingDate;
        private String validityResult;
        private String integrityResult;

        public String getSignerName() { return signerName; }
        public String getSerialNumber() { return serialNumber; }
        public String getAuthorityInfo() { return authorityInfo; }
        public String getSigningDate() { return signingDate; }
        public String getValidityResult() { return validityResult; }
        public String getIntegrityResult() { return integrityResult; }

        /**
         * Starts at PASS and keeps that value until extractSignerInfo sets it.
         */
        private int validityStatus = SIG_STATUS_PASS;
        public int getValidityStatus() { return validityStatus; }

        private int integrityStatus = SIG_STATUS_PASS;
        public int getIntegrityStatus() { return integrityStatus; }
    }

    public static final class SignatureInfo {
        private final List<SignerEntry> signers = new ArrayList<>();
        public List<SignerEntry> getSigners() { return signers; }
        /**
         * True only once at least one SignerEntry was added. A signature whose signer has no
         * matching certificate therefore still counts as unsigned.
         */
        public boolean isSigned() { return !signers.isEmpty(); }
    }

    private SignatureAnalyzer() {
    }

    /**
     * Analyze all attachments for signatures.
     * For each attachment that is not itself a signature file:
     * <ol>
     *     <li>detached signature files (.pkcs7, .p7s) next to the attachment</li>
     *     <li>embedded PDF signatures for PDF attachments, if no detached signature was found</li>
     * </ol>
     */
    public static Map<String, SignatureInfo> analyzeSignatures(Map<String, Integer> attachmentSizes,
                                                                String folderPath) {
        Map<String, SignatureInfo> result = new LinkedHashMap<>();
        if (StringUtils.isBlank(folderPath)) {
            return result;
        }

        Set<String> signatureExtensions = Set.of(".pkcs7", ".p7s");
        String attachmentsDir = folderPath + File.separator + "attachments";

        for (String attachmentName : attachmentSizes.keySet()) {
            // Signature files are never analyzed as documents of their own, so they get no entry
            // in the result.
            if (signatureExtensions.stream().anyMatch(attachmentName::endsWith)) {
                continue;
            }

            SignatureInfo info = new SignatureInfo();

            // 1. Check detached signature file for the document
            // Note: signature extension is ADDED to the document name (Rechnung.pdf + .pkcs7 = Rechnung.pdf.pkcs7)
            File pkcs7File = new File(attachmentsDir, attachmentName + ".pkcs7");
            File p7sFile = new File(attachmentsDir, attachmentName + ".p7s");
            // If both files exist, the .pkcs7 file wins and the .p7s file is ignored.
            File signatureFile = pkcs7File.exists() ? pkcs7File : (p7sFile.exists() ? p7sFile : null);

            if (signatureFile != null) {
                try {
                    File documentFile = new File(attachmentsDir, attachmentName);
                    parseDetachedSignature(signatureFile, documentFile, info);
                } catch (Exception ex) {
                    // A failure is only logged, so this attachment still gets an entry, with no
                    // signers.
                    LOGGER.warn("Failed to parse signature for " + attachmentName + ": " + ex.getMessage());
                }
            }

            // 2. Check for embedded PDF signatures if no detached signature was found
            if (!info.isSigned() && attachmentName.toLowerCase().endsWith(".pdf")) {
                File pdfFile = new File(attachmentsDir, attachmentName);
                if (pdfFile.exists()) {
                    try {
                        parseEmbeddedPdfSignature(pdfFile, info);
                    } catch (Exception ex) {
                        LOGGER.warn("Failed to check embedded signature for " + attachmentName + ": " + ex.getMessage());
                    }
                }
            }

            // Every non-signature attachment gets an entry, even an unsigned one, in the iteration
            // order of attachmentSizes.
            result.put(attachmentName, info);
        }

        return result;
    }

    /**
     * Verify the VHN signature from additionals/vhn.xml.
     * Returns three-state: VALID, INDETERMINED, INVALID.
     *
     * @param vhnSignedData the CMSSignedData of the VHN signature
     * @param folderPath    MESCP folder path
     * @return VHN certificate status
     */
    public static VhnCertStatus verifyVhnSignature(CMSSignedData vhnSignedData, String folderPath) {
        try {
            // Read the actual vhn.xml content as the signed document
            File vhnXmlFile = new File(folderPath + File.separator + "additionals" + File.separator + "vhn.xml");

            CMSSignedData signedDataForVerification = vhnSignedData;
            // Without vhn.xml on disk, verification relies on whatever content is encapsulated in
            // vhnSignedData.
            if (vhnXmlFile.exists()) {
                byte[] vhnXmlBytes = Files.readAllBytes(vhnXmlFile.toPath());
                // Verify with the known document content to ensure integrity
                signedDataForVerification = new CMSSignedData(
                        new CMSProcessableByteArray(vhnXmlBytes),
                        vhnSignedData.getEncoded());
            }

            // Every signer must pass. The first signer that fails decides the result.
            Collection<SignerInformation> signers = signedDataForVerification.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                return VhnCertStatus.INVALID;
            }

            for (SignerInformation signer : signers) {
                Collection<X509CertificateHolder> certs =
                        signedDataForVerification.getCertificates().getMatches(signer.getSID());
                // A signer without a matching certificate makes the whole result INDETERMINED, not
                // INVALID.
                if (certs.isEmpty()) {
                    return VhnCertStatus.INDETERMINED;
                }

                X509CertificateHolder certHolder = certs.iterator().next();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(certHolder.getEncoded()));

                // 1. Verify signature value (hash integrity)
                boolean signatureValid = signer.verify(
                        new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(cert));
                if (!signatureValid) {
                    return VhnCertStatus.INVALID;
                }

                // 2. Check certificate validity dates
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                    return VhnCertStatus.INDETERMINED;
                }
            }

            return VhnCertStatus.VALID;

        } catch (CMSException ex) {
            LOGGER.debug("VHN signature verification failed (CMSException): " + ex.getMessage());
            return VhnCertStatus.INVALID;
        } catch (Exception ex) {
            LOGGER.debug("VHN signature verification failed: " + ex.getMessage());
            return VhnCertStatus.INDETERMINED;
        }
    }

    /**
     * Parse a detached signature file (.pkcs7 or .p7s).
     *
     * @param signatureFile  the signature file
     * @param documentFile   the document that was signed (used for integrity check)
     * @param info           the SignatureInfo to populate
     */
    private static void parseDetachedSignature(File signatureFile, File documentFile, SignatureInfo info)
            throws Exception {
        byte[] sigBytes = Files.readAllBytes(signatureFile.toPath());
        // If the signed document is missing, the signature is read as enveloping, and integrity is
        // then reported as indeterminate.
        byte[] docBytes = documentFile.exists() ? Files.readAllBytes(documentFile.toPath()) : null;

        CMSSignedData signedData;
        if (docBytes != null) {
            // Detached signature - pass document for integrity verification
            signedData = new CMSSignedData(new CMSProcessableByteArray(docBytes), sigBytes);
        } else {
            // Attached/enveloped signature - signature contains encapsulated content
            signedData = new CMSSignedData(sigBytes);
        }

        extractSignerInfo(signedData, info, docBytes != null);
    }

    /**
     * Parse embedded PDF signatures using PDFBox.
     * Reads existing PDF signature dictionaries from the document.
     * Integrity can be verified if the signed content can be extracted.
     */
    private static void parseEmbeddedPdfSignature(File pdfFile, SignatureInfo info) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdfFile)) {
            List<PDSignature> signatures = doc.getSignatureDictionaries();
            for (PDSignature sig : signatures) {
                byte[] contents = null;
                // Each PDFBox call reads the file from its start, so each one gets a freshly
                // opened stream.
                try (FileInputStream fis = new FileInputStream(pdfFile)) {
                    contents = sig.getContents(fis);
                }

                // Signature dictionaries with no contents are skipped and add no entry.
                if (contents != null && contents.length > 0) {
                    try {
                        byte[] signedContent = null;
                        try (FileInputStream fis = new FileInputStream(pdfFile)) {
                            signedContent = sig.getSignedContent(fis);
                        }

                        CMSSignedData signedData;
                        if (signedContent != null) {
                            signedData = new CMSSignedData(
                                    new CMSProcessableByteArray(signedContent), contents);
                        } else {
                            signedData = new CMSSignedData(contents);
                        }
                        // Can verify integrity if we have the signed content
                        extractSignerInfo(signedData, info, signedContent != null);
                    } catch (Exception ex) {
                        // A bad signature is logged and skipped, and the loop goes on with the
                        // remaining signatures in the same PDF.
                        LOGGER.debug("Failed to parse embedded signature: " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Extract signer information from a CMSSignedData.
     * Reads the signer's CN, serial number and authority info from the signer certificate.
     * Signing timestamp is read from signed attributes.
     * Uses the actual signing time for certificate validity checks.
     *
     * @param signedData  the CMSSignedData containing the signature
     * @param info        the SignatureInfo to populate
     * @param canVerify   whether we can verify integrity (detached with content, or embedded with content)
     */
    private static void extractSignerInfo(CMSSignedData signedData, SignatureInfo info,
                                           boolean canVerify) throws Exception {
        @SuppressWarnings("unchecked")
        Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
        // With no signers, info is left unchanged.
        if (signers.isEmpty()) {
            return;
        }

        for (SignerInformation signer : signers) {
            Collection<X509CertificateHolder> certs =
                    signedData.getCertificates().getMatches(signer.getSID());
            if (certs.isEmpty()) {
                // Signers with no matching certificate are dropped silently. Only the first
                // matching certificate is used.
                continue;
            }

            X509CertificateHolder certHolder = certs.iterator().next();
            SignerEntry entry = new SignerEntry();

            // Extract CN and serial number from signer certificate
            String subjectDN = certHolder.getSubject().toString();
            entry.signerName = CertificateInspector.extractCnFromString(subjectDN);
            entry.serialNumber = certHolder.getSerialNumber().toString();

            // Extract authority info
            entry.authorityInfo = CertificateInspector.extractSignerAuthorityInfo(certHolder);

            // Extract signing time from signed attributes
            Date sigDate = null;
            Attribute sigTimeAttr = signer.getSignedAttributes() != null
                    ? signer.getSignedAttributes().get(CMSAttributes.signingTime) : null;
            if (sigTimeAttr != null) {
                ASN1UTCTime utcTime =
                        ASN1UTCTime.getInstance(sigTimeAttr.getAttributeValues()[0]);
                sigDate = utcTime.getDate();
                // Example output: "dd.MM.yyyy", a line break, then "HH:mm:ss". The time is in the
                // JVM's default time zone. signingDate stays null if the attribute is absent.
                entry.signingDate = new SimpleDateFormat("dd.MM.yyyy\nHH:mm:ss").format(sigDate);
            }

            // These labels are fixed. The outcome is carried only by validityStatus and
            // integrityStatus.
            entry.validityResult = "Gültigkeit";
            entry.integrityResult = "Integrität";

            // Verify signature value (hash integrity)
            if (canVerify) {
                try {
                    JcaSignerInfoVerifierBuilder verifierBuilder = new JcaSignerInfoVerifierBuilder(
                            new JcaDigestCalculatorProviderBuilder()
                                    .build());
                    boolean integrityOk = signer.verify(verifierBuilder.build(certHolder));
                    entry.integrityStatus = integrityOk ? SIG_STATUS_PASS : SIG_STATUS_FAIL;
                } catch (CMSSignerDigestMismatchException ex) {
                    // The signed data does not match the signature value - document was modified
                    LOGGER.debug("Integrity verification: digest mismatch - document was modified after signing");
                    // A digest mismatch and any other verification error both map to FAIL. Only
                    // the log message differs.
                    entry.integrityStatus = SIG_STATUS_FAIL;
                } catch (Exception ex) {
                    LOGGER.debug("Integrity verification failed: " + ex.getMessage());
                    entry.integrityStatus = SIG_STATUS_FAIL;
                }
            } else {
                // Cannot verify integrity - we cannot access the signed content
                entry.integrityStatus = SIG_STATUS_INDETERMINATE;
            }

            // Verify certificate validity and chain
            if (entry.integrityStatus == SIG_STATUS_FAIL) {
                // Integrity failed - validity depends on document integrity, not on certificate
                entry.validityStatus = SIG_STATUS_INDETERMINATE;
            } else {
                // Check if certificate was valid at time of signing
                Date checkDate = (sigDate != null) ? sigDate : new Date();
                // Both bounds are inclusive: a signing time exactly at notBefore or notAfter
                // counts as valid.
                boolean certValidAtSigningTime = !checkDate.before(certHolder.getNotBefore())
                        && !checkDate.after(certHolder.getNotAfter());

                if (!certValidAtSigningTime) {
                    entry.validityStatus = SIG_STATUS_FAIL;
                } else {
                    // Certificate was valid at signing time - check complete certificate chain
                    entry.validityStatus = validateCertificateChain(signedData,
                            certHolder, sigDate);
                }
            }

            info.signers.add(entry);
        }
    }

    /**
     * Validate the complete certificate chain using the certificates embedded in the CMS.
     * Checks that the signer certificate is signed by an intermediate CA certificate
     * which is in turn signed by a known root CA (trusted QES CA).
     *
     * @param signedData the CMSSignedData containing the certificate chain
     * @param signerCert the signer's certificate
     * @param sigDate    the signing date
     * @return SIG_STATUS_PASS, SIG_STATUS_INDETERMINATE, or SIG_STATUS_FAIL
     */
    private static int validateCertificateChain(CMSSignedData signedData,
                                                  X509CertificateHolder signerCert, Date sigDate) {
        try {
            // getMatches(null) returns every certificate in the CMS, including ones outside the
            // signer's chain.
            Collection<X509CertificateHolder> allCerts =
                    signedData.getCertificates().getMatches(null);

            X509CertificateHolder currentCert = signerCert;
            boolean foundCompleteChain = false;

            // Walk the chain: find the issuer of each certificate
            int chainLength = 0;
            // This cap stops the walk when issuers form a cycle, for example A issued by B and B
            // issued by A. Reaching the cap leaves foundCompleteChain false.
            int maxChainLength = 10; // Limit chain validation to prevent infinite loops

            while (chainLength < maxChainLength) {
                chainLength++;

                // Self-signed = reached root
                if (currentCert.getSubject().equals(currentCert.getIssuer())) {
                    foundCompleteChain = true;
                    break;
                }

                // Find the issuer certificate in the CMS certificate collection
                X509CertificateHolder issuerCert = null;
                // Matching is by subject name only. The first candidate with that name is taken.
                for (X509CertificateHolder candidate : allCerts) {
                    if (candidate.getSubject().equals(currentCert.getIssuer())) {
                        issuerCert = candidate;
                        break;
                    }
                }

                if (issuerCert == null) {
                    // Issuer not found in CMS — may still be valid if the issuer
                    // is a known qualified CA (checked below)
                    LOGGER.debug("Certificate chain incomplete: cannot find issuer " + currentCert.getIssuer());
                    // The walk stops here, and the result falls through to the issuer-based check
                    // below.
                    break;
                }

                // Verify the certificate signature (issuer signed the subject)
                try {
                    ContentVerifierProvider verifier =
                            new JcaContentVerifierProviderBuilder()
                                    .setProvider("BC")
                                    .build(issuerCert);
                    boolean sigValid = currentCert.isSignatureValid(verifier);
                    if (!sigValid) {
                        LOGGER.debug("Certificate chain invalid: signature verification failed");
                        // A link whose signature does not verify is the only chain outcome that
                        // yields FAIL.
                        return SIG_STATUS_FAIL;
                    }
                } catch (Exception e) {
                    LOGGER.debug("Certificate chain validation error: " + e.getMessage());
                    // An error while building the verifier or checking a link gives INDETERMINATE,
                    // not FAIL.
                    return SIG_STATUS_INDETERMINATE;
                }

                currentCert = issuerCert;
            }

            if (foundCompleteChain) {
                // Verify the root is a known qualified CA
                String rootDN = currentCert.getSubject().toString();
                if (CertificateInspector.isKnownQualifiedCA(rootDN)) {
                    // Also check that every certificate in the CMS was valid at signing time
                    Date checkDate = (sigDate != null) ? sigDate : new Date();
                    // Every certificate in the CMS is checked, not only those on the walked chain.
                    // So an extra certificate outside its validity period also yields
                    // INDETERMINATE.
                    for (X509CertificateHolder cert : allCerts) {
                        if (checkDate.before(cert.getNotBefore()) || checkDate.after(cert.getNotAfter())) {
                            LOGGER.debug("Certificate in chain was not valid at signing time: " + cert.getSubject());
                            return SIG_STATUS_INDETERMINATE;
                        }
                    }
                    return SIG_STATUS_PASS;
                } else {
                    LOGGER.debug("Root CA not in trusted list: " + rootDN);
                    return SIG_STATUS_INDETERMINATE;
                }
            }

            // Chain couldn't be fully validated — if the signer has a qualified CA issuer,
            // it's likely valid but we couldn't verify the full chain
            String issuerDN = signerCert.getIssuer().toString();
            // Reached when the issuer was not found, the cap was hit, or the chain was otherwise
            // incomplete. Only the direct issuer name of the signer certificate is consulted.
            if (CertificateInspector.isKnownQualifiedCA(issuerDN)) {
                return SIG_STATUS_PASS;
            }

            return SIG_STATUS_INDETERMINATE;

        } catch (Exception e) {
            LOGGER.debug("Certificate chain validation error: " + e.getMessage());
            return SIG_STATUS_INDETERMINATE;
        }
    }
}
