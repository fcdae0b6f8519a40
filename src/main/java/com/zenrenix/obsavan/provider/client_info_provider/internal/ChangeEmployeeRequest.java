/*
 * Builds the request body for adding, editing or deleting one employee of a client, serialized by
 * Gson under the snake_case names on its fields. Instances come only from the three static
 * factories, which check their input and return null when it is rejected. Each factory fills just
 * the fields its action needs and leaves the rest at null or 0. A consumer reads the request back
 * through the is*Action checks, isCorrect and the name and phone getters.
 */
package com.zenrenix.obsavan.provider.client_info_provider.internal;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

@Keep
public class ChangeEmployeeRequest {
  private static final String ADD = "add";
  private static final String EDIT = "edit";
  private static final String DELETE = "delete";

  @SerializedName("client_id")
  private int id;

  @Nullable
  @SerializedName("action")
  private String action;

  @SerializedName("employee_id")
  private int employeeId;

  @Nullable
  @SerializedName("name")
  private String name;

  @Nullable
  @SerializedName("phone")
  private String phone;

  private ChangeEmployeeRequest() {
  }

  /**
   * Returns null unless clientId is positive and both name and phone are non-empty. employeeId
   * stays 0 because the server has not assigned one yet.
   */
  public @Nullable static ChangeEmployeeRequest getForEmployeeCreate(
      int clientId,
      @Nullable String name,
      @Nullable String phone) {

    if (clientId <= 0 ||
        name == null || name.isEmpty() ||
        phone == null || phone.isEmpty()) {
      return null;
    }

    ChangeEmployeeRequest request = new ChangeEmployeeRequest();
    request.id = clientId;
    request.name = name;
    request.action = ADD;
    request.phone = phone;

    return request;
  }

  /**
   * A delete carries only the two ids. name and phone stay null, so isAddAction and isEditAction
   * are false and isDeleteAction is true.
   */
  public @Nullable static ChangeEmployeeRequest getForEmployeeDelete(
      int clientId,
      int employeeId) {

    if (clientId <= 0 ||
        employeeId <= 0) {
      return null;
    }

    ChangeEmployeeRequest request = new ChangeEmployeeRequest();
    request.id = clientId;
    request.employeeId = employeeId;
    request.action = DELETE;

    return request;
  }

  /**
   * Both ids must be positive, but name and phone are optional. An empty or null value is left
   * out, so an edit can change a single field: name "" with phone set fills only phone.
   */
  public @Nullable static ChangeEmployeeRequest getForEmployeeEdit(
      int clientId,
      int employeeId,
      @Nullable String name,
      @Nullable String phone) {

    if (clientId <= 0 ||
        employeeId <= 0) {
      return null;
    }

    ChangeEmployeeRequest request = new ChangeEmployeeRequest();
    request.id = clientId;
    request.employeeId = employeeId;
    request.action = EDIT;

    if (name != null && !name.isEmpty()) {
      request.name = name;
    }

    if (phone != null && !phone.isEmpty()) {
      request.phone = phone;
    }

    return request;
  }

  public @Nullable String getName() {
    return name;
  }

  public @Nullable String getPhone() {
    return phone;
  }

  public boolean isAddAction() {
    return this.action != null && this.action.equals(ADD);
  }

  /**
   * Checks only the client id and that some action is set. It does not look at employeeId or at
   * whether name and phone fit the action.
   */
  public boolean isCorrect() {
    return this.id > 0 && this.action != null && !this.action.isEmpty();
  }

  public boolean isDeleteAction() {
    return this.action != null && this.action.equals(DELETE);
  }

  public boolean isEditAction() {
    return this.action != null && this.action.equals(EDIT);
  }

  @Override
  public @NonNull String toString() {
    return "ChangeEmployeeRequest{" +
        "id=" + id +
        ", action='" + action + '\'' +
        ", employeeId=" + employeeId +
        ", name='" + name + '\'' +
        ", phone='" + phone + '\'' +
        '}';
  }
}
