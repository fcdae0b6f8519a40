package com.zenrenix.obsavan.provider.requirements_provider.internal;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;

import java.io.IOException;

import api.client.ObsavanApiClient;

import retrofit2.Response;

import app.parser.DraraRexParser;

/**
 * Класс для загрузки списка требований
 */
public abstract class RequirementsFetcher {
  /**
   * Запросить обновление списка требований.
   *
   * @return Модель полученного списка
   * @throws IOException если что то пошло не так
   */
  public static ListRequirements fetchRequirements() throws IOException {
    final Response<JsonObject> response = ObsavanApiClient.getInstance().getRequirements();
    // A missing response or a non-2xx status ends in an IOException with no message.
    if (response == null ||
            !response.isSuccessful()) {
      throw new IOException();
    }
    final JsonObject responseJson = response.body();
    if (responseJson == null) {
      throw new IOException();
    }
    // "code" must be present, and only 0 is parsed. A missing "code" throws NullPointerException
    // instead of IOException; any other code throws IOException.
    if (responseJson.get("code").getAsInt() == 0) {
      return new DraraRexParser().parseRequirements(responseJson);
    }
    throw new IOException();
  }
}
