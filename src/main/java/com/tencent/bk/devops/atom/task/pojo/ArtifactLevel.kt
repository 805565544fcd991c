/*
 * Models the artifact-level response that Jackson deserializes. JsonProperty maps the capitalized
 * JSON keys onto Kotlin properties.
 */
package com.tencent.bk.devops.atom.task.pojo

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * AtomRunner reads only currentLevel.name and the name of the first entry in nextLevelLists.
 */
data class ArtifactLevel(
    @JsonProperty("CurrentLevel")
    val currentLevel: CurrentLevel,
    @JsonProperty("NextLevelLists")
    val nextLevelLists: List<NextLevelLists>
) {
    data class CurrentLevel(
        @JsonProperty("Color")
        val color: String,
        @JsonProperty("Description")
        val description: String,
        @JsonProperty("Id")
        val id: Int,
        @JsonProperty("LevelType")
        val levelType: Int,
        @JsonProperty("Name")
        val name: String,
        @JsonProperty("TeamId")
        val teamId: Int
    )

    /**
     * Has the same fields and JSON keys as CurrentLevel, but it is declared as a separate type.
     */
    data class NextLevelLists(
        @JsonProperty("Color")
        val color: String,
        @JsonProperty("Description")
        val description: String,
        @JsonProperty("Id")
        val id: Int,
        @JsonProperty("LevelType")
        val levelType: Int,
        @JsonProperty("Name")
        val name: String,
        @JsonProperty("TeamId")
        val teamId: Int
    )
}
