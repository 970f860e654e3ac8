/*
 * Holds one upload history entry as a plain bean with no logic of its own: each setter stores its
 * argument unchanged and each getter returns the field as it is.
 */
package net.jalmevel.domain;

import java.util.Date;

/**
 * One upload history entry, kept in HistoryDoc and saved with XStream field by field.
 */
public class History {
    Date dateTime;
    String studyId;
    /**
     * studyCode, url, numberOfSeriesUploaded, dataPath and patientID have setters but no getters,
     * so they are reached as fields, as the field-by-field save does.
     */
    String studyCode;
    String url;
    String log;
    /**
     * Defaults to false, so an entry whose outcome is never set reads as a failure.
     */
    boolean success;
    /**
     * The counts start at 0 until set, and nothing here keeps the uploaded count at or below the
     * discovered count.
     */
    int numberOfImagesUploaded;
    int numberOfImagesDiscovered;
    int numberOfSeriesUploaded;
    String dataPath;
    String dataSource;
    String study_iuid;
    String accessionNumber;
    String patientID;

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * Keeps the caller's Date object itself, so a later change to that Date also changes this
     * entry.
     */
    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getStudyId() {
        return studyId;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public void setStudyCode(String studyCode) {
        this.studyCode = studyCode;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getNumberOfImagesUploaded() {
        return numberOfImagesUploaded;
    }

    public void setNumberOfImagesUploaded(int numberOfImagesUploaded) {
        this.numberOfImagesUploaded = numberOfImagesUploaded;
    }

    public int getNumberOfImagesDiscovered() {
        return numberOfImagesDiscovered;
    }

    public void setNumberOfImagesDiscovered(int numberOfImagesDiscovered) {
        this.numberOfImagesDiscovered = numberOfImagesDiscovered;
    }

    public void setNumberOfSeriesUploaded(int numberOfSeriesUploaded) {
        this.numberOfSeriesUploaded = numberOfSeriesUploaded;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getStudy_iuid() {
        return study_iuid;
    }

    /**
     * Writes study_iuid, the field that getStudy_iuid reads; the setter and getter are spelled
     * differently.
     */
    public void setStudyIUID(String studyIUID) {
        this.study_iuid = studyIUID;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }
}
