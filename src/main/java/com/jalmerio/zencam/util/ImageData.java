/*
 * Models one image record read from JSON: its url, plus the form field and form submission it is
 * linked to. The @SerializedName annotations tell Gson which snake_case JSON key fills each
 * camelCase field. Unannotated fields bind to keys matching their own names. The plain getters and
 * setters hold no further logic.
 */
package com.jalmerio.zencam.util;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ImageData {

    /**
     * Submission the image belongs to; three members are raw HashMaps, so those nested JSON
     * objects stay untyped key-value maps instead of typed objects.
     */
    public class FormSubmission {

        @SerializedName("created_by")
        HashMap createdBy;

        @SerializedName("date_submitted")
        HashMap dateSubmitted;

        /**
         * Template id is a plain string, unlike the map-typed created_by, date_submitted and
         * submission_id.
         */
        @SerializedName("formtemplate_id")
        String formTemplateId;

        @SerializedName("submission_id")
        HashMap submissionId;

        String title;

        public HashMap getCreatedBy() {
            return createdBy;
        }

        public void setCreatedBy(HashMap createdBy) {
            this.createdBy = createdBy;
        }

        public HashMap getDateSubmitted() {
            return dateSubmitted;
        }

        public void setDateSubmitted(HashMap dateSubmitted) {
            this.dateSubmitted = dateSubmitted;
        }

        public String getFormTemplateId() {
            return formTemplateId;
        }

        public void setFormTemplateId(String formTemplateId) {
            this.formTemplateId = formTemplateId;
        }

        public HashMap getSubmissionId() {
            return submissionId;
        }

        public void setSubmissionId(HashMap submissionId) {
            this.submissionId = submissionId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Only id and title are bound; Gson ignores any other keys in the form_field object.
     */
    public class FormField {
        String id;
        String title;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    @SerializedName("form_field")
    FormField formField;

    @SerializedName("form_submission")
    FormSubmission formSubmission;

    /**
     * No annotation, so this binds to the JSON key spelled exactly "url".
     */
    String url;

    public FormField getFormField() {
        return formField;
    }

    public FormSubmission getFormSubmission() {
        return formSubmission;
    }

    public String getUrl() {
        return this.url;
    }

    public void setFormField(FormField formField) {
        this.formField = formField;
    }

    public void setFormSubmission(FormSubmission formSubmission) {
        this.formSubmission = formSubmission;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
