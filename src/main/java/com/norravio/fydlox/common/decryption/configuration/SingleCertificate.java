/*
 * Holds one certificate entry from the YAML file as five string fields that Jackson binds through
 * the setters. CertificateConfigurationService reads serial to pick the current entry and
 * privateKey as the key text it returns or unlocks with a PIN. Equality, hash code and text form
 * cover all five fields.
 */
package com.norravio.fydlox.common.decryption.configuration;

public class SingleCertificate {

    /**
     * Text handed with the PIN to KeyParser.getPrivateKey; the unlock path skips an entry whose
     * value is null or blank and logs its length when unlocking fails.
     */
    String privateKey;
    String publicKey;
    String pkcs12;
    /**
     * Compared with the configuration's currentCertificateSerial via String.equals; a null serial
     * never matches, so such an entry is treated as a fallback.
     */
    String serial;
    String checksum;

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPkcs12() {
        return pkcs12;
    }

    public String getSerial() {
        return serial;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setPkcs12(String pkcs12) {
        this.pkcs12 = pkcs12;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
    /**
     * Compares all five fields in declaration order and returns false at the first difference,
     * with null equal to null. The configuration's equals depends on this, because List.equals
     * compares the elements.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof SingleCertificate)) {
            return false;
        } else {
            SingleCertificate other = (SingleCertificate)o;
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$privateKey = this.getPrivateKey();
                Object other$privateKey = other.getPrivateKey();
                if (this$privateKey == null) {
                    if (other$privateKey != null) {
                        return false;
                    }
                } else if (!this$privateKey.equals(other$privateKey)) {
                    return false;
                }

                Object this$publicKey = this.getPublicKey();
                Object other$publicKey = other.getPublicKey();
                if (this$publicKey == null) {
                    if (other$publicKey != null) {
                        return false;
                    }
                } else if (!this$publicKey.equals(other$publicKey)) {
                    return false;
                }

                Object this$pkcs12 = this.getPkcs12();
                Object other$pkcs12 = other.getPkcs12();
                if (this$pkcs12 == null) {
                    if (other$pkcs12 != null) {
                        return false;
                    }
                } else if (!this$pkcs12.equals(other$pkcs12)) {
                    return false;
                }

                Object this$serial = this.getSerial();
                Object other$serial = other.getSerial();
                if (this$serial == null) {
                    if (other$serial != null) {
                        return false;
                    }
                } else if (!this$serial.equals(other$serial)) {
                    return false;
                }

                Object this$checksum = this.getChecksum();
                Object other$checksum = other.getChecksum();
                if (this$checksum == null) {
                    if (other$checksum != null) {
                        return false;
                    }
                } else if (!this$checksum.equals(other$checksum)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Called on the other object from equals, so a subclass that overrides it can keep equality
     * symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SingleCertificate;
    }

    /**
     * Worked example: with every field null the running value goes 102, 6061, 357642, 21100921,
     * 1244954382; int multiplication wraps on overflow without error.
     */
    @Override
    public int hashCode() {
        // Folds all five fields with multiplier PRIME (59) and 43 for null, so the hash stays
        // consistent with equals.
        int PRIME = 59;
        int result = 1;
        Object $privateKey = this.getPrivateKey();
        result = result * PRIME + ($privateKey == null ? 43 : $privateKey.hashCode());
        Object $publicKey = this.getPublicKey();
        result = result * PRIME + ($publicKey == null ? 43 : $publicKey.hashCode());
        Object $pkcs12 = this.getPkcs12();
        result = result * PRIME + ($pkcs12 == null ? 43 : $pkcs12.hashCode());
        Object $serial = this.getSerial();
        result = result * PRIME + ($serial == null ? 43 : $serial.hashCode());
        Object $checksum = this.getChecksum();
        result = result * PRIME + ($checksum == null ? 43 : $checksum.hashCode());
        return result;
    }

    /**
     * Prints every field verbatim, including the full private key text, with null fields shown as
     * null; the configuration's toString prints entries through this.
     */
    @Override
    public String toString() {
        return "SingleCertificate(privateKey=" + this.getPrivateKey() + ", publicKey=" + this.getPublicKey() + ", pkcs12=" + this.getPkcs12() + ", serial=" + this.getSerial() + ", checksum=" + this.getChecksum() + ")";
    }
}
