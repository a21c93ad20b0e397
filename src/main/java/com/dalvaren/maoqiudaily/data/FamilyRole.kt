/*
 * Roles a family member can hold, stored by name in FamilyMemberProfile.
 */
package com.dalvaren.maoqiudaily.data

enum class FamilyRole {
    ADMIN,
    MEMBER,
    WALKER,
    BOARDER,
}
