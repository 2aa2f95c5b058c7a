// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): the layout a call asks the engine for.
package com.valvirex.sdk.otf;

import java.util.List;

public class CustomLayout {
    private final List<LayoutElement> elements;

    public CustomLayout(List<LayoutElement> elements) {
        this.elements = elements;
    }

    public List<LayoutElement> getElements() {
        return elements;
    }

    @Override
    public String toString() {
        return "CustomLayout" + elements;
    }
}
