/*
 * Holds a second, smaller set of text values as a mutable bean: three identifier strings named
 * exactly as in NDTO_Dicom, two mapping strings and ten clinical-trial strings, each with a plain
 * getter and setter. No field refers to an NDTO_Dicom instance, so the shared identifier values
 * are the only link between the two holders and nothing keeps them equal. Every field defaults to
 * null and is returned exactly as last set.
 */
package net.jalmevel.domain;

/**
 * The fields have package access, so code in net.jalmevel.domain can write them directly and
 * bypass the setters.
 */
public class NDTO_DicomExtra {
	String series_iuid;
	String sop_iuid;
	String study_iuid;
	/**
	 * The two mapping strings are independent of each other and of the identifiers; setting one
	 * leaves the others unchanged.
	 */
	String uupidmapping;
	String uusidmapping;
	String clinicalTrialSponsorName;
	String clinicalTrialProtocolId;
	String clinicalTrialProtocolName;
	String clinicalTrialSiteId;
	String clinicalTrialSiteName;
	String clinicalTrialSubjectId;
	String clinicalTrialSubjectReadingId;
	String clinicalTrialTimePointId;
	String clinicalTrialTimePointDescription;
	String clinicalTrialCoordinatingCenterName;
	
	/**
	 * The underscore carries into the accessor name, so bean introspection reports the property as
	 * series_iuid, the same as in NDTO_Dicom.
	 */
	public String getSeries_iuid() {
		return series_iuid;
	}
	public void setSeries_iuid(String series_iuid) {
		this.series_iuid = series_iuid;
	}
	public String getSop_iuid() {
		return sop_iuid;
	}
	public void setSop_iuid(String sop_iuid) {
		this.sop_iuid = sop_iuid;
	}
	public String getStudy_iuid() {
		return study_iuid;
	}
	public void setStudy_iuid(String study_iuid) {
		this.study_iuid = study_iuid;
	}
	public String getUupidmapping() {
		return uupidmapping;
	}
	public void setUupidmapping(String uupidmapping) {
		this.uupidmapping = uupidmapping;
	}
	public String getUusidmapping() {
		return uusidmapping;
	}
	public void setUusidmapping(String uusidmapping) {
		this.uusidmapping = uusidmapping;
	}
	public String getClinicalTrialSponsorName() {
		return clinicalTrialSponsorName;
	}
	public void setClinicalTrialSponsorName(String clinicalTrialSponsorName) {
		this.clinicalTrialSponsorName = clinicalTrialSponsorName;
	}
	public String getClinicalTrialProtocolId() {
		return clinicalTrialProtocolId;
	}
	public void setClinicalTrialProtocolId(String clinicalTrialProtocolId) {
		this.clinicalTrialProtocolId = clinicalTrialProtocolId;
	}
	public String getClinicalTrialProtocolName() {
		return clinicalTrialProtocolName;
	}
	public void setClinicalTrialProtocolName(String clinicalTrialProtocolName) {
		this.clinicalTrialProtocolName = clinicalTrialProtocolName;
	}
	public String getClinicalTrialSiteId() {
		return clinicalTrialSiteId;
	}
	public void setClinicalTrialSiteId(String clinicalTrialSiteId) {
		this.clinicalTrialSiteId = clinicalTrialSiteId;
	}
	public String getClinicalTrialSiteName() {
		return clinicalTrialSiteName;
	}
	public void setClinicalTrialSiteName(String clinicalTrialSiteName) {
		this.clinicalTrialSiteName = clinicalTrialSiteName;
	}
	public String getClinicalTrialSubjectId() {
		return clinicalTrialSubjectId;
	}
	public void setClinicalTrialSubjectId(String clinicalTrialSubjectId) {
		this.clinicalTrialSubjectId = clinicalTrialSubjectId;
	}
	public String getClinicalTrialSubjectReadingId() {
		return clinicalTrialSubjectReadingId;
	}
	public void setClinicalTrialSubjectReadingId(String clinicalTrialSubjectReadingId) {
		this.clinicalTrialSubjectReadingId = clinicalTrialSubjectReadingId;
	}
	public String getClinicalTrialTimePointId() {
		return clinicalTrialTimePointId;
	}
	public void setClinicalTrialTimePointId(String clinicalTrialTimePointId) {
		this.clinicalTrialTimePointId = clinicalTrialTimePointId;
	}
	public String getClinicalTrialTimePointDescription() {
		return clinicalTrialTimePointDescription;
	}
	/**
	 * Accepts any String, including null, and stores it without a length or format check.
	 */
	public void setClinicalTrialTimePointDescription(
			String clinicalTrialTimePointDescription) {
		this.clinicalTrialTimePointDescription = clinicalTrialTimePointDescription;
	}
	public String getClinicalTrialCoordinatingCenterName() {
		return clinicalTrialCoordinatingCenterName;
	}
	public void setClinicalTrialCoordinatingCenterName(
			String clinicalTrialCoordinatingCenterName) {
		this.clinicalTrialCoordinatingCenterName = clinicalTrialCoordinatingCenterName;
	}
	
	
}
