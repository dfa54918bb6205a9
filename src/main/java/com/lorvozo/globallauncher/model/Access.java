/*
 * Plain holder for access settings: three option labels with matching show flags, a flag for
 * checking access while roaming, and check and buy URLs. Every setter just stores its argument,
 * with no validation or derived state.
 */
package com.lorvozo.globallauncher.model;

public class Access {

    private String option1;
    private String option2;
    private String option3;
    /**
     * This and the show flags are Boolean wrappers that start as null, so a getter can return
     * null, meaning never set, which differs from false.
     */
    private Boolean checkAccessRoaming;
    private String checkURL;
    private String buyURL;
    private Boolean showOption1;
    private Boolean showOption2;
    private Boolean showOption3;


    public String getOption1() {
        return option1;
    }

    public void setOption1(String option1) {
        this.option1 = option1;
    }

    public String getOption2() {
        return option2;
    }

    public void setOption2(String option2) {
        this.option2 = option2;
    }

    public String getOption3() {
        return option3;
    }

    public void setOption3(String option3) {
        this.option3 = option3;
    }

    public Boolean getCheckAccessRoaming() {
        return checkAccessRoaming;
    }

    public void setCheckAccessRoaming(Boolean checkAccessRoaming) {
        this.checkAccessRoaming = checkAccessRoaming;
    }

    public String getCheckURL() {
        return checkURL;
    }

    public void setCheckURL(String checkURL) {
        this.checkURL = checkURL;
    }

    public String getBuyURL() {
        return buyURL;
    }

    public void setBuyURL(String buyURL) {
        this.buyURL = buyURL;
    }

    public Boolean getShowOption1() {
	return showOption1;
    }

    public void setShowOption1(Boolean showOption1) {
	this.showOption1 = showOption1;
    }

    public Boolean getShowOption2() {
	return showOption2;
    }

    public void setShowOption2(Boolean showOption2) {
	this.showOption2 = showOption2;
    }

    public Boolean getShowOption3() {
	return showOption3;
    }

    /**
     * As with the other show flags, passing null returns the flag to the unset state.
     */
    public void setShowOption3(Boolean showOption3) {
	this.showOption3 = showOption3;
    }
}
