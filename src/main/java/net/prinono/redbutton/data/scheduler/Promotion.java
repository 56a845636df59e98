/*
 * Serializable bean describing one promotion: its name, application URL, category, enabler
 * attribute, description and three image byte arrays. Every property is a plain field with a
 * getter and setter, and none is validated or defaulted, so unset fields stay null.
 */
package net.prinono.redbutton.data.scheduler;

import java.io.Serializable;
import java.net.URL;

public class Promotion implements Serializable {

    protected String                name;
    protected URL                   applicationURL;
    protected String                linkIDApplication;

    protected String                enablerAttribute;
    protected String                category;
    /**
     * The image fields hold byte arrays by reference, because setters assign and getters return
     * the same array. A caller that edits a returned array therefore changes this promotion.
     */
    protected byte[]                image;
    protected byte[]                lowResImage;
    protected byte[]                subImage;
    protected String                description;

    public Promotion() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLinkIDApplication() {
        return linkIDApplication;
    }

    public void setLinkIDApplication(String linkIDApplication) {
        this.linkIDApplication = linkIDApplication;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public byte[] getSubImage() {
        return subImage;
    }

    public void setSubImage(byte[] subImage) {
        this.subImage = subImage;
    }

    public byte[] getLowResImage() {
        return lowResImage;
    }

    public void setLowResImage(byte[] lowResImage) {
        this.lowResImage = lowResImage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public URL getApplicationURL() {
        return applicationURL;
    }

    /**
     * The parameter is spelled applicationUrl, but it is stored in the field applicationURL.
     */
    public void setApplicationURL(URL applicationUrl) {
        this.applicationURL = applicationUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getEnablerAttribute() {
        return enablerAttribute;
    }

    public void setEnablerAttribute(String enablerAttribute) {
        this.enablerAttribute = enablerAttribute;
    }

    /**
     * Formats only name, applicationURL, category and enablerAttribute. Image bytes, description
     * and linkIDApplication are left out, so the string stays short; a null field prints as
     * "null".
     */
    @Override
    public String toString() {

        return String
                .format("{Promotion: name=%s, applicationURL=%s category=%s enablerAttribute=%s}", this.name, this.applicationURL, this.category, this.enablerAttribute);
    }
}
