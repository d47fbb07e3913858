/*
 * Logs a user into the beA service through a challenge-response (CRAM) exchange and keeps the
 * resulting session for later calls. A constructor runs loginUser, which first fetches the server
 * configuration, configures the shared KSWToolkit singleton and builds a LoginUserPayload holding
 * the CRAM endpoint. It then opens a CRAM session and picks the key material: a PKCS12 software
 * token, a selection dialog, or crypto information already in the payload. It signs the challenge
 * as a CMS structure, sends it back, and finally calls the SOAP loginUser with the SHA-256
 * thumbprint of the signing certificate. The keystore file and password fields must be set before
 * loginUser runs, because they decide whether the software-token branch can be taken.
 */
package com.norravio.fydlox.bea.authentication;

import com.norravio.fydlox.bea.callables.GetConfiguration;
import com.norravio.fydlox.common.utilities.Retryer;

import de.bos_bremen.basecard.common.crypto.Algorithm;
import de.bos_bremen.basecard.common.crypto.UsageRelated;
import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;
import de.brak.bea.application.dto.soap.dto.AuthentConfigurationSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetConfigurationResponse;
import de.brak.bea.application.dto.soap.types.LoginUserRequest;
import de.brak.bea.application.dto.soap.types.LoginUserResponse;
import de.brak.bea.application.dto.soap.types.LogoutUserRequest;
import de.governikus.bea.beaToolkit.BeaToolkitContext;
import de.governikus.bea.beaToolkit.ManufacturerConfigDTO;
import de.governikus.bea.beaToolkit.certificateCache.CalledFromActionEnum;
import de.governikus.bea.beaToolkit.crypto.LocalCryptoInformation;
import de.governikus.bea.beaToolkit.crypto.worker.CipherWorker;
import de.governikus.bea.beaToolkit.crypto.worker.SoftTokenWorker;
import de.governikus.bea.beaToolkit.oidc.CramAuthenticationService;
import de.governikus.bea.beaToolkit.oidc.model.CramSessionData;
import de.governikus.bea.beaToolkit.oidc.model.CreateCramSessionResponse;
import de.governikus.bea.beaToolkit.ui.DialogFactory;
import de.governikus.bea.beaToolkit.ui.DialogResult;
import de.governikus.bea.kswtoolkit.KSWToolkit;
import de.governikus.bea.kswtoolkit.exceptions.KSWToolkitErrorCode;
import de.governikus.bea.kswtoolkit.exceptions.KSWToolkitException;
import de.governikus.bea.kswtoolkit.payload.LoginUserPayload;
import de.governikus.signer.toolbox.BnotkContentSigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Each instance performs its login inside its constructor, so a constructed object always holds a
 * successful login response, and any failure surfaces as the constructor's exception.
 */
public class Login {

    private static final Logger LOG = LogManager.getLogger(Login.class);
    private static final String SHA256_ALGORITHM = "SHA256";
    /**
     * Keystore password and file for the software-token path; both stay null when the smartcard
     * constructor is used.
     */
    private char[] keyStorePasswd;
    private File keyStoreFile;

    private final BeAServicePortType beAPortType;

    /**
     * Session id returned by the server login; logoutUser sends it and then sets it to null.
     */
    private String sessionId;
    private LoginUserResponse loginUserResponse;
    private AuthentConfigurationSoapDTO authentConfigurationSoapDTO;

    // Crypto information chosen in the selection dialog, reused for later logins
    private CardDetailsDto cardDetailsToReuse = null;

    /**
     * Created lazily by setUpLoginData during processConfigurationFromServer, so it is null until
     * the configuration has been fetched.
     */
    private LoginUserPayload loginUserPayload;

    public LoginUserPayload getLoginUserPayload() {
        return loginUserPayload;
    }

    public String getSessionId() {
        return sessionId;
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public LoginUserResponse getLoginUserResponse() {
        return loginUserResponse;
    }

    private void setLoginUserResponse(LoginUserResponse loginUserResponse) {
        this.loginUserResponse = loginUserResponse;
    }

    public char[] getPassword() {
        return keyStorePasswd;
    }

    private void setPassword(char[] keyStorePasswd) {
        this.keyStorePasswd = keyStorePasswd;
    }

    public File getCertificate() {
        return keyStoreFile;
    }

    private void setCertificate(File keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public AuthentConfigurationSoapDTO getAuthentConfigurationSoapDTO() {
        return authentConfigurationSoapDTO;
    }

    public void setAuthentConfigurationSoapDTO(
            AuthentConfigurationSoapDTO authentConfigurationSoapDTO) {
        this.authentConfigurationSoapDTO = authentConfigurationSoapDTO;
    }

    public CardDetailsDto getCardDetailsToReuse() {
        return cardDetailsToReuse;
    }

    /**
     *
     * Use the Ocf-Smartcard for user authentication
     *
     * @param beAPortType
     *
     * @throws Exception
     */
    public Login(BeAServicePortType beAPortType) throws Exception {
        // The keystore fields are never set here, so loginUser does not copy them into the payload
        // and the choice falls to the selection dialog.
        this.beAPortType = beAPortType;
        LoginUserResponse loginResult = loginUser();
        setLoginUserResponse(loginResult);
        setSessionId(loginResult.getSessionId());
        LOG.info("BeA User login successful");
    }

    /**
     *
     * Use software token for user authentication
     *
     * @param password
     * @param keyStoreFile
     * @param beAPortType
     *
     * @throws Exception
     */
    public Login(char[] password, File keyStoreFile, BeAServicePortType beAPortType) throws Exception {
        this.beAPortType = beAPortType;
        // Password and file must be stored before loginUser runs, since loginUser reads these
        // fields to enable the software-token branch.
        setPassword(password);
        setCertificate(keyStoreFile);
        LoginUserResponse loginResult = loginUser();
        setLoginUserResponse(loginResult);
        setSessionId(loginResult.getSessionId());
        LOG.info("BeA User login successful");
    }

    /**
     * 
     * Login user to beA
     * 
     * @return LoginUserResponse
     */
    private LoginUserResponse loginUser() throws Exception {
        

        // Must come first: it creates loginUserPayload, which the following lines dereference.
        processConfigurationFromServer();

        // Both values must be present; a file without a password, or the reverse, leaves the
        // payload untouched and leads to the dialog.
        if(Objects.nonNull(keyStoreFile) && Objects.nonNull(keyStorePasswd)) {    
            loginUserPayload.setKeyStoreFile(keyStoreFile);
            loginUserPayload.setPasswd(keyStorePasswd);
        }

        // URI.create throws IllegalArgumentException if the configured CRAM URL is malformed.
        URI cramEndpointUri = URI.create(loginUserPayload.getCramEndpoint());
        CramAuthenticationService cramAuthenticationService = CramAuthenticationService.newInstance(cramEndpointUri);
        CreateCramSessionResponse initCramResponse = cramAuthenticationService.startCramAuthentication();
        String cramSessionId = initCramResponse.id();


        final LocalCryptoInformation cryptoInformation;

        // Precedence: crypto information already in the payload wins, then an existing keystore
        // file, and otherwise the dialog. A keystore path that does not exist on disk also ends up
        // in the dialog.
        if (Objects.isNull(loginUserPayload.getLocalCryptoInformation())) {
            if (loginUserPayload.getKeyStoreFile() != null && loginUserPayload.getKeyStoreFile().exists()) {
                // use software token to sign challenge
                LOG.info("Starting CRAM using software token");
                cryptoInformation = getCryptoInformationForSoftwareToken(loginUserPayload);
            } else {
                // use smartcard to sign challenge
                cryptoInformation = getCryptoInformationForSmartcard();
            }
        } else {
            cryptoInformation = loginUserPayload.getLocalCryptoInformation();
        }

        byte[] signedChallenge = signChallenge(initCramResponse.challenge(),cryptoInformation);

        cramAuthenticationService.updateCramAuthentication(cramSessionId, signedChallenge);
        // The certificate is read through the same sign alias used to sign the challenge, so the
        // thumbprint sent below belongs to the key that produced the signature.
        X509Certificate authCertificate = cryptoInformation.getCipherWorker()
                .getCertificate(cryptoInformation.getSignAlias());

        CramSessionData cramSessionData = new CramSessionData(cramSessionId, authCertificate);

        // The server receives the CRAM session id and the hex SHA-256 fingerprint of the
        // certificate's DER encoding, not the certificate itself.
        LoginUserRequest loginUserRequest = new LoginUserRequest()
        .withCertificateThumbprint(getCertificateFingerprint(cramSessionData.certificate().getEncoded()))
        .withCramSessionId(cramSessionData.cramSessionId());

        return beAPortType.loginUser(loginUserRequest);
    }

    /**
     * logout user
     *
     */
    public void logoutUser() {
        try {
            // The request is built before the field is cleared, so it still carries the old id,
            // and the field stays null even if the server call fails.
            LogoutUserRequest logoutUserRequest = new LogoutUserRequest().withSessionId(sessionId);
            setSessionId(null);
            beAPortType.logoutUser(logoutUserRequest);
            LOG.info("Successfully logged out beA user: " + logoutUserRequest.getSessionId());
        } catch (BeaFault ex) {
            String errorMessage = ex.getFaultInfo() == null ? ex.getMessage()
                    : ex.getFaultInfo().getFaultMessage();
            LOG.warn(String.format("BeaFault while logging out user: %s", errorMessage));
        }
    }

    /**
     * SHA-256 fingerprint of the given encoded certificate as lowercase hex
     *
     * @param encoded
     */
    private static String getCertificateFingerprint(byte[] encoded) throws Exception {
        // The digest has 32 bytes, so the result is always 64 hex characters.
        MessageDigest md = MessageDigest.getInstance(SHA256_ALGORITHM);
        return bytesToHex(md.digest(encoded));
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // For a negative byte, %02x formats the unsigned value, so the bytes 0x0A and -1 give
            // "0a" and "ff", producing "0aff" with no sign and no separators.
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    private void processConfigurationFromServer() throws Exception {

        GetConfiguration getConfiguration = new GetConfiguration();
        // A null result from the retry helper is turned into a BeaFault, which aborts the login
        // inside the constructor.
        GetConfigurationResponse configuration = Retryer.retry(getConfiguration,5);
        if (configuration == null) {
            throw new BeaFault("beA configuration could not be retrieved");
        }

        LOG.info("Got configuration from beA server");
        setAuthentConfigurationSoapDTO(configuration.getAuthentConfiguration());

        handleUntrustedCertificateFromConfiguration(configuration);
        setUpKswToolkit(configuration);
        setUpLoginData(configuration);
    }

    private void setUpLoginData(GetConfigurationResponse configuration) {
        // An existing payload is kept, and only its CRAM endpoint is overwritten.
        if (loginUserPayload == null) {
            loginUserPayload = new LoginUserPayload();

        }
        loginUserPayload.setCramEndpoint(configuration.getAuthentConfiguration().getCramIdpUrl());
    }

    private void setUpKswToolkit(GetConfigurationResponse configuration) {

        // These settings go to the process-wide KSWToolkit singleton, so every later toolkit call
        // in the program sees this server configuration, not just this login.
        KSWToolkit.getInstance().setBeaManufacturerConfig(configuration);

        ManufacturerConfigDTO kswManufacturerConfig = new ManufacturerConfigDTO(
            "Fydlox",
            "Norravio Solutions GmbH",
            "1058.0001.0001.0320");

        ManufacturerConfigDTO[] array = { kswManufacturerConfig };

        KSWToolkit.getInstance().setKSWManufacturerConfig(array );

        // The attachment hash algorithm and the encryption settings come from the server's
        // authentication configuration rather than from local constants.
        KSWToolkit.getInstance()
                .setAttachmentHashAlgorithm(configuration.getAuthentConfiguration().getAttachmentHashAlgorithm());
        KSWToolkit.getInstance().setEncryptionConfiguration(configuration);
    }

    private void handleUntrustedCertificateFromConfiguration(GetConfigurationResponse configuration)
            throws GeneralSecurityException {
    }

    /**
     *
     * Authenticate the user via smartcard
     *
     * @return
     * @throws KSWToolkitException
     */
    private LocalCryptoInformation getCryptoInformationForSmartcard() throws KSWToolkitException {
        // This local variable shadows the sessionId field, so the dialog receives this local value
        // instead of any session of this instance.
        String sessionId = "";
        LOG.info("Starting CRAM using smartcard/software token with dialog");
        // A card chosen earlier in the dialog is returned directly, skipping the dialog.
        if (cardDetailsToReuse != null) {
            LOG.info("Reusing card details");
            return cardDetailsToReuse.getCryptoInformation();
        }
        DialogResult result =
                DialogFactory.getInstance().showCryptoSelectionDialog(CalledFromActionEnum.LOGIN_USER, sessionId, true, false);
        // Only CMD_OK yields crypto information, and it is cached for reuse. Cancel maps to
        // CANCELLED_BY_USER, and every other reason maps to IO_EXCEPTION.
        if (result.getReason() == DialogResult.Reason.CMD_OK) {
            LocalCryptoInformation cryptoInformation = (LocalCryptoInformation) result.getResult();
            cardDetailsToReuse = new CardDetailsDto(result, cryptoInformation);
            return cryptoInformation;
        } else if (result.getReason() == DialogResult.Reason.CMD_CANCEL) {
            LOG.error(KSWToolkitErrorCode.CANCELLED_BY_USER.getErrorMessage());
            throw new KSWToolkitException(KSWToolkitErrorCode.CANCELLED_BY_USER);
        } else {
            LOG.error(KSWToolkitErrorCode.IO_EXCEPTION.getErrorMessage());
            throw new KSWToolkitException(KSWToolkitErrorCode.IO_EXCEPTION);
        }
    }

    /**
     *
     * Authenticate the user via software token
     *
     * @param loginUserPayload
     * @return
     * @throws KSWToolkitException
     */
    private LocalCryptoInformation getCryptoInformationForSoftwareToken(LoginUserPayload loginUserPayload)
            throws KSWToolkitException {
        try {
            LocalCryptoInformation cryptoInformation = new LocalCryptoInformation();

            // create keystore with loginUserPayload passwd
            SoftTokenWorker worker = new SoftTokenWorker();
            // A wrong password or a corrupt file makes load throw IOException, which the catch
            // below reports as IO_EXCEPTION.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream is = new FileInputStream(loginUserPayload.getKeyStoreFile())) {
                keyStore.load(is, loginUserPayload.getPasswd());
            }
            worker.setKeyStore(keyStore);
            worker.setPassword(loginUserPayload.getPasswd());

            // alias is needed for cryptoInformation
            // the last key entry of the keyStore enumeration is taken
            String alias = null;
            // Certificate-only entries are skipped and the last key entry wins. For aliases "a"
            // (certificate), "b" (key) and "c" (key), the chosen alias is "c".
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String entryAlias = aliases.nextElement();
                if (keyStore.isKeyEntry(entryAlias)) {
                    alias = entryAlias;
                }
            }

            if (alias == null) {
                LOG.info("Couldn't find key for session key decryption in given keystore");
                throw new KSWToolkitException(KSWToolkitErrorCode.USER_TOKEN_INVALID_KEYSTORE);
            } else {
                LOG.info("Found alias: {}", alias);
            }
            cryptoInformation.setCipherWorker(worker);
            cryptoInformation.setSmartcard(false);
            // The single key alias serves both for decryption and for signing.
            cryptoInformation.setCryptoAlias(alias);
            cryptoInformation.setSignAlias(alias);
            return cryptoInformation;
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException e) {
            LOG.error(KSWToolkitErrorCode.IO_EXCEPTION.getErrorMessage(), e);
            throw new KSWToolkitException(KSWToolkitErrorCode.IO_EXCEPTION);
        }
    }

    /**
     *
     * Signs challenge with private key
     * Can be used for software token and signcard
     *
     * @param challenge
     *
     * @param cryptoInformation
     *
     * @return signed challenge
     * @throws KSWToolkitException
     */
    private byte[] signChallenge(byte[] challenge,LocalCryptoInformation cryptoInformation)
            throws KSWToolkitException {
        try {
            X509Certificate sigCert = cryptoInformation.getCipherWorker()
                    .getCertificate(cryptoInformation.getSignAlias());
            // The private key is read from the worker's keystore with the worker's password, which
            // on the software path is the keystore password set above.
            PrivateKey sigKey =
                    (PrivateKey) cryptoInformation.getCipherWorker().getKeyStore().getKey(
                            cryptoInformation.getSignAlias(),
                            cryptoInformation.getCipherWorker().getPassword());

            String signatureProvider = BeaToolkitContext.getSecurityProviderName();
            String algorithm = BeaToolkitContext.getInstance().getDigitalSignatureAlgorithmFullName();
            LOG.info("Calling Signature.getInstance with algorithm {}", algorithm);
            ContentSigner contentSigner;
            // Smartcard keys force the provider name to "OCF" and use BnotkContentSigner. Other
            // keys use a Bouncy Castle JCA signer with the provider configured in
            // BeaToolkitContext.
            if (cryptoInformation.isSmartcard()) {
                signatureProvider = "OCF";
                dump(sigKey, UsageRelated.Usage.AUTHENTICATION);
                dump(sigKey, UsageRelated.Usage.SIGNATURE);

                contentSigner = new BnotkContentSigner(sigKey, algorithm, signatureProvider);
            } else {
                contentSigner = new JcaContentSignerBuilder(algorithm)
                        .setProvider(signatureProvider).build(sigKey);
            }

            CMSTypedData cmsData = new CMSProcessableByteArray(challenge);
            // The signing certificate is embedded in the CMS output, so the receiver can verify
            // the signature without a separate certificate lookup.
            JcaCertStore certs = new JcaCertStore(Collections.singletonList(sigCert));
            CMSSignedDataGenerator cmsGenerator = new CMSSignedDataGenerator();
            cmsGenerator.addSignerInfoGenerator(
                    new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder()
                                    .build()).build(contentSigner, sigCert));
            cmsGenerator.addCertificates(certs);

            // Passing false creates a detached signature: the challenge bytes are not
            // encapsulated, and the verifier must already hold the challenge.
            CMSSignedData cms = cmsGenerator.generate(cmsData, false);

            byte[] signedMessage = cms.getEncoded();

            LOG.info("Signature creation is finished");
            return signedMessage;
        } catch (Exception e) {
            LOG.error("Exception signing the challenge for cram authentication", e);
            throw new KSWToolkitException(KSWToolkitErrorCode.AUTHENTICATION_EXCEPTION);
        }

    }

    /**
     * Logs the algorithms the smartcard key supports for the given usage
     *
     * @param sigKey
     * @param usage
     *
     */
    private void dump(PrivateKey sigKey, UsageRelated.Usage usage) {
        // The cast only succeeds for OCF card keys, which is why dump is called only on the
        // smartcard branch. The listed algorithms are written at debug level only.
        List<Algorithm<OCFPrivateKey, ?>> algorithms =
                ((OCFPrivateKey) sigKey)
                        .getAlgorithms(usage);
        LOG.debug("algorithms: " + usage);
        for (Algorithm<OCFPrivateKey, ?> algorithm : algorithms) {
            LOG.debug("  - " + algorithm.getAlgorithmName() + ", "
                    + algorithm.getAlternativeAlgorithmName());
        }

    }

}
