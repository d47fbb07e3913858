/*
 * Stand-in for the beA smart card in its card reader and for the card's JCA provider "OCF": the
 * card is a PKCS#12 file (-Dstandin.card=FILE, by default stubs/data/bea/card.p12, which the beA
 * server stand-in writes). The provider offers the key store type "OCF" (loading it with the card
 * PIN opens the card; a wrong PIN fails) whose keys are OCFPrivateKeys, and the signature
 * SHA256withRSA for them.
 */
package standin.card;

import de.bos_bremen.basecard.common.crypto.Algorithm;
import de.bos_bremen.basecard.common.crypto.UsageRelated;
import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;
import de.bos_bremen.gov2.jca_provider.ocf.cards.GovCS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SmartCard extends Provider {

    public static final String NAME = "OCF";

    private SmartCard() {
        super(NAME, "1.0", "Stand-in smart card: a PKCS#12 file in place of the card");
        putService(new Service(this, "KeyStore", NAME, CardStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new CardStore();
            }
        });
        putService(new Service(this, "Signature", "SHA256withRSA", CardSignature.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new CardSignature();
            }
        });
    }

    /** The card in the reader. */
    public static Path cardFile() {
        return Path.of(System.getProperty("standin.card", "stubs/data/bea/card.p12"));
    }

    /** Opens the card with its PIN, registering the provider first; a wrong PIN or no card fails. */
    public static KeyStore open(char[] pin) throws GeneralSecurityException, IOException {
        synchronized (SmartCard.class) {
            if (Security.getProvider(NAME) == null) {
                Security.addProvider(new SmartCard());
            }
        }
        KeyStore card = KeyStore.getInstance(NAME, NAME);
        card.load(null, pin);
        return card;
    }

    /** The card's key store: its keys stay wrapped as card keys. */
    private static final class CardStore extends KeyStoreSpi {
        private final Map<String, Certificate[]> chains = new LinkedHashMap<>();
        private final Map<String, CardKey> keys = new LinkedHashMap<>();

        @Override
        public void engineLoad(InputStream ignored, char[] pin) throws IOException {
            try (InputStream in = Files.newInputStream(cardFile())) {
                KeyStore file = KeyStore.getInstance("PKCS12");
                file.load(in, pin);
                for (String alias : Collections.list(file.aliases())) {
                    chains.put(alias, file.getCertificateChain(alias));
                    if (file.getKey(alias, pin) instanceof RSAPrivateKey key) {
                        keys.put(alias, new CardKey(key));
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IOException("card not readable", e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return chains.get(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = chains.get(alias);
            return chain == null || chain.length == 0 ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(chains.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return chains.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return chains.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return chains.keySet().stream().filter(a -> certificate.equals(engineGetCertificate(a))).findFirst().orElse(null);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the card is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the card is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
            throw new KeyStoreException("the card is read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("the card is read-only");
        }

        @Override
        public void engineStore(OutputStream out, char[] password) throws IOException {
            throw new IOException("the card is read-only");
        }
    }

    /** A key on the card; an RSA key, so that the JDK's RSA ciphers accept it. */
    private record CardKey(RSAPrivateKey key) implements OCFPrivateKey, RSAPrivateKey {

        @Override
        public List<Algorithm<OCFPrivateKey, ?>> getAlgorithms(UsageRelated.Usage usage) {
            return List.of(new CardAlgorithm(usage == UsageRelated.Usage.CIPHER ? "RSA/ECB/OAEPPadding" : "SHA256withRSA"));
        }

        @Override
        public GovCS getCardService() {
            return new GovCS() {
                @Override
                public void setKeyboardAllowed(boolean allowed) {
                    // the stand-in reader has no keyboard
                }

                @Override
                public CardTerminal getCardTerminal() {
                    return () -> "Kartenleser (" + cardFile() + ")";
                }
            };
        }

        @Override
        public BigInteger getPrivateExponent() {
            return key.getPrivateExponent();
        }

        @Override
        public BigInteger getModulus() {
            return key.getModulus();
        }

        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            return key.getFormat();
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }
    }

    private record CardAlgorithm(String name) implements Algorithm<OCFPrivateKey, Void> {
        @Override
        public String getAlgorithmName() {
            return name;
        }

        @Override
        public String getAlternativeAlgorithmName() {
            return name;
        }
    }

    /** SHA256withRSA with a card key. */
    private static final class CardSignature extends SignatureSpi {
        private final Signature signature;

        private CardSignature() {
            try {
                signature = Signature.getInstance("SHA256withRSA");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws java.security.InvalidKeyException {
            signature.initSign(privateKey instanceof CardKey card ? card.key() : privateKey);
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws java.security.InvalidKeyException {
            signature.initVerify(publicKey);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] bytes, int offset, int length) throws SignatureException {
            signature.update(bytes, offset, length);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] signatureBytes) throws SignatureException {
            return signature.verify(signatureBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
