/*
 * Abstract accessors for build and vendor facts. A concrete subclass needs a public no-argument
 * constructor, because the viewer creates it through Class.newInstance and then reads all ten
 * values.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * Release information of a product; a subclass supplies the values.
 */
public abstract class ReleaseInfo {

	public abstract Date getBuildDate();

	public abstract String getProject();

	public abstract String getBuildTimeStamp();

	public abstract String getCopyright();

	public abstract String getMail();

	public abstract String getVersion();

	public abstract String getCompany();

	public abstract String getBuildHost();

	public abstract String getBuildNumber();

	public abstract String getHome();

}
