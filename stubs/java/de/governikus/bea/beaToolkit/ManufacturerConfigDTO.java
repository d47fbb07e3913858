/* Stand-in for the beA SDK's ManufacturerConfigDTO: plain bean naming the client software and its maker. */
package de.governikus.bea.beaToolkit;

public class ManufacturerConfigDTO {
    private final String name;
    private final String company;
    private final String id;

    public ManufacturerConfigDTO(String name, String company, String id) {
        this.name = name;
        this.company = company;
        this.id = id;
    }
}
