// Stand-in for AttributionPresenter's License (not served): the licences the app names.
package com.franmontiel.attributionpresenter.entities;

public enum License {
    APACHE("Apache License 2.0"),
    MIT("MIT License");

    private final String licenseName;

    License(String licenseName) {
        this.licenseName = licenseName;
    }

    public String getName() {
        return licenseName;
    }
}
