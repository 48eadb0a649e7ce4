/*
 * Checks that Gson maps nested image metadata JSON, with its snake_case keys, onto ImageData's
 * getters.
 */
package com.jalmerio.zencam.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

public class ImageDataTest {
  @Test
  public void gsonReadsImageMetadata() {
    ImageData data = new Gson().fromJson("{\"url\":\"https://img/1.jpg\",\"form_field\":{\"id\":\"f1\",\"title\":\"Photo\"},"
        + "\"form_submission\":{\"created_by\":{\"name\":\"Ann\"},\"formtemplate_id\":\"t9\",\"title\":\"Visit\"}}", ImageData.class);
    assertEquals("https://img/1.jpg", data.getUrl());
    assertEquals("f1", data.getFormField().getId());
    assertEquals("Photo", data.getFormField().getTitle());
    // created_by is looked up by key through get rather than through a typed getter.
    assertEquals("Ann", data.getFormSubmission().getCreatedBy().get("name"));
    assertEquals("t9", data.getFormSubmission().getFormTemplateId());
    assertEquals("Visit", data.getFormSubmission().getTitle());
    // Keys absent from the JSON leave their fields null instead of failing the parse.
    assertNull(data.getFormSubmission().getDateSubmitted());
    assertNull(data.getFormSubmission().getSubmissionId());
  }
}
