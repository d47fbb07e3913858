/* Stand-in for the beA SDK's IdentityDTO: plain bean of an identity's visiting card (vCard) data. */
package de.brak.bea.application.dto.rest;

import lombok.Getter;

public class IdentityDTO {
    private String vCardName;
    private String vCardOrt;
    private String vCardPostleitzahl;
    private String vCardVorname;
    private String vCardAnrede;
    private String vCardBundesland;
    private String vCardEMail;
    private String vCardFax;
    private String vCardHausnummer;
    private String vCardLand;
    private String vCardMobiltelefon;
    private String vCardOrganisation;
    private String vCardStrasse;
    private String vCardTelefon;
    @Getter private byte[] authCertificate;

    public String getvCardName() {
        return vCardName;
    }

    public String getvCardVorname() {
        return vCardVorname;
    }

    public void setvCardName(String vCardName) {
        this.vCardName = vCardName;
    }

    public void setvCardOrt(String vCardOrt) {
        this.vCardOrt = vCardOrt;
    }

    public void setvCardPostleitzahl(String vCardPostleitzahl) {
        this.vCardPostleitzahl = vCardPostleitzahl;
    }

    public void setvCardVorname(String vCardVorname) {
        this.vCardVorname = vCardVorname;
    }

    public void setvCardAnrede(String vCardAnrede) {
        this.vCardAnrede = vCardAnrede;
    }

    public void setvCardBundesland(String vCardBundesland) {
        this.vCardBundesland = vCardBundesland;
    }

    public void setvCardEMail(String vCardEMail) {
        this.vCardEMail = vCardEMail;
    }

    public void setvCardFax(String vCardFax) {
        this.vCardFax = vCardFax;
    }

    public void setvCardHausnummer(String vCardHausnummer) {
        this.vCardHausnummer = vCardHausnummer;
    }

    public void setvCardLand(String vCardLand) {
        this.vCardLand = vCardLand;
    }

    public void setvCardMobiltelefon(String vCardMobiltelefon) {
        this.vCardMobiltelefon = vCardMobiltelefon;
    }

    public void setvCardOrganisation(String vCardOrganisation) {
        this.vCardOrganisation = vCardOrganisation;
    }

    public void setvCardStrasse(String vCardStrasse) {
        this.vCardStrasse = vCardStrasse;
    }

    public void setvCardTelefon(String vCardTelefon) {
        this.vCardTelefon = vCardTelefon;
    }
}
