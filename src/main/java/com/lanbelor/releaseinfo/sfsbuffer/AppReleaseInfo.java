/*
 * Supplies fixed release metadata through the ReleaseInfo getters, each returning a static field
 * set when the class loads. main hands this class to JReleaseInfoViewer, which shows the values
 * either through showInfo or as text through showText.
 */
package com.lanbelor.releaseinfo.sfsbuffer;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo{
	
	/**
	 * The long is milliseconds since the epoch, as Date(long) takes it; it is kept apart from the
	 * text timestamp below, and neither value is computed from the other.
	 */
	private static Date buildDate = new Date(1537744796133L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}
	
	private static String project = "SFSBuffer";

	@Override
	public String getProject() {
		return project;
	}
		
	private static String buildTimeStamp = "2018-09-23T23:15:51Z";

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}
	
	private static String copyright = "Example Vendor GmbH.";

	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@example-vendor.example";

	@Override
	public String getMail() {
		return mail;
	}

	private static String version = "4.0.0";

	@Override
	public String getVersion() {
		return version;
	}

	private static String company = "Example Vendor GmbH.";

	@Override
	public String getCompany() {
		return company;
	}
		
	private static String buildHost = "jenkins 10.10.8.68";
	
	@Override
	public String getBuildHost() {
		return buildHost;
	}
	
	private static String buildNumber = "1646";

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}
	
	private static String home = "http://www.example-vendor.example";

	@Override
	public String getHome() {
		return home;
	}
	
		
	/**
	 * Used as an entry point that prints or shows this class's values, with no state beyond the
	 * static fields.
	 */
	public static void main(String[] args) throws Exception{
		// Only an exact first argument "-t" selects showText; an empty argument list or any other
		// first argument, such as "-T", falls through to showInfo.
		if( args.length == 0 || ! args[0].equals("-t") ){
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class );
			view.showInfo();
		}
		else{			
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class );
			view.showText();
		}
	}

}
