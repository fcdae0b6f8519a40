/*
 * Gson model of a user achievement: type, description, points and max points, completion, prize
 * text, time and blocked state, optionally under a parent type. Equality and hashing use the type
 * id and datetime, not id, so two records of one type at the same time are equal whatever their
 * ids.
 */
package com.zenrenix.obsavan.provider.client_info_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Achievement {

    @SerializedName("id")
    private int id;

    @SerializedName("achievement_type_id")
    private int achievementTypeId;

    @SerializedName("description")
    private String description;

    @SerializedName("parent_achievement_type_id")
    private int parentAchievementTypeId;
 
    @SerializedName("parent_achievement_description")
    private String parentAchievementDescription;

    @SerializedName("max_points")
    private int maxPoints;

    @SerializedName("points")
    private int points;

    @SerializedName("completed")
    private boolean completed;

    @SerializedName("prize_description")
    private String prizeDescription;

    @SerializedName("datetime")
    private String datetime;

    @SerializedName("blocked")
    private boolean blocked;

    /**
     * Gson uses this constructor and then sets the fields from JSON.
     */
    public Achievement() {

    }

    /**
     * The arguments run in a different order from the fields, with id last.
     */
    public Achievement(int achievementTypeId, String description, int parentAchievementTypeId, String parentAchievementDescription, int maxPoints,
                       int points, boolean completed, String prizeDescription, String datetime, boolean blocked, int id) {
        this.achievementTypeId = achievementTypeId;
        this.description = description;
        this.parentAchievementTypeId = parentAchievementTypeId;
        this.parentAchievementDescription = parentAchievementDescription;
        this.maxPoints = maxPoints;
        this.points = points;
        this.completed = completed;
        this.prizeDescription = prizeDescription;
        this.datetime = datetime;
        this.blocked = blocked;
        this.id = id;
    }

    public int getAchievementTypeId() {
        return achievementTypeId;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getMaxPoints() {
        return maxPoints;
    }

    public String getParentAchievementDescription() {
        return parentAchievementDescription;
    }

    public int getParentAchievementTypeId() {
        return parentAchievementTypeId;
    }

    public int getPoints() {
        return points;
    }

    public String getPrizeDescription() {
        return prizeDescription;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null and accepts subclasses.
        if (!(o instanceof Achievement)) return false;
        if (this == o) return true;
        Achievement that = (Achievement) o;
        return getAchievementTypeId() == that.getAchievementTypeId() && Objects.equals(datetime, that.datetime);
    }

    /**
     * A parent type id of 0 or less means no parent, and 0 is also the value when the JSON lacks
     * it.
     */
    public final boolean hasParentAchievement() {
        return parentAchievementTypeId > 0;
    }

    /**
     * A blocked achievement without a parent gives false here but true from isBlocked.
     */
    public boolean isBlockedByParent() { return hasParentAchievement() && blocked; }

    public boolean isBlocked() { return blocked; }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal achievements get equal hashes.
        return Objects.hash(getAchievementTypeId(), datetime);
    }

    @Override
    public String toString() {
        // blocked is not shown.
        return "Achievement{" +
                "id=" + id +
                ", achievementTypeId=" + achievementTypeId +
                ", description='" + description + '\'' +
                ", parentAchievementTypeId=" + parentAchievementTypeId +
                ", parentAchievementDescription='" + parentAchievementDescription + '\'' +
                ", maxPoints=" + maxPoints +
                ", points=" + points +
                ", completed=" + completed +
                ", prizeDescription='" + prizeDescription + '\'' +
                ", datetime='" + datetime + '\'' +
                '}';
    }
}
