/*
 * Holds one certificate configuration as Jackson binds it from YAML: the serial of the certificate
 * in use and the list of certificate entries. CertificateConfigurationService reads both through
 * the getters and rejects the configuration when either is null. Equality, hash code and text form
 * all derive from these two fields.
 */
package com.norravio.fydlox.common.decryption.configuration;

import java.util.List;

public class CertificateConfiguration {

    /**
     * Compared with String.equals against each entry's serial to pick the current certificate; the
     * service checks it for null before any comparison, so a file without it yields no keys.
     */
    String currentCertificateSerial;
    /**
     * Entries in file order; the service moves the entry matching the current serial to the front
     * and keeps the rest in this order.
     */
    List<SingleCertificate> certificates;

    public String getCurrentCertificateSerial() {
        return currentCertificateSerial;
    }

    public List<SingleCertificate> getCertificates() {
        return certificates;
    }

    public void setCurrentCertificateSerial(String currentCertificateSerial) {
        this.currentCertificateSerial = currentCertificateSerial;
    }

    public void setCertificates(List<SingleCertificate> certificates) {
        this.certificates = certificates;
    }
    /**
     * Value equality over both fields, with two nulls counting as equal; calling canEqual on the
     * other object lets a subclass that overrides canEqual refuse equality in both directions.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof CertificateConfiguration)) {
            return false;
        } else {
            CertificateConfiguration other = (CertificateConfiguration)o;
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$currentCertificateSerial = this.getCurrentCertificateSerial();
                Object other$currentCertificateSerial = other.getCurrentCertificateSerial();
                if (this$currentCertificateSerial == null) {
                    if (other$currentCertificateSerial != null) {
                        return false;
                    }
                } else if (!this$currentCertificateSerial.equals(other$currentCertificateSerial)) {
                    return false;
                }

                Object this$certificates = this.getCertificates();
                Object other$certificates = other.getCertificates();
                if (this$certificates == null) {
                    if (other$certificates != null) {
                        return false;
                    }
                } else if (!this$certificates.equals(other$certificates)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CertificateConfiguration;
    }

    /**
     * Example: with both fields null the result is (1*59+43)*59+43 = 6061.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $currentCertificateSerial = this.getCurrentCertificateSerial();
        // 43 stands in for a null field so null and non-null values hash differently.
        result = result * PRIME + ($currentCertificateSerial == null ? 43 : $currentCertificateSerial.hashCode());
        Object $certificates = this.getCertificates();
        result = result * PRIME + ($certificates == null ? 43 : $certificates.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CertificateConfiguration(currentCertificateSerial=" + this.getCurrentCertificateSerial() + ", certificates=" + this.getCertificates() + ")";
    }
}
