/*
 * Gson-mapped family member profile using snake_case keys; role holds a FamilyRole name.
 */
package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

data class FamilyMemberProfile(
    @SerializedName("id") val id: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("role") val role: String = FamilyRole.ADMIN.name,
)
