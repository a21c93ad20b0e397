package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * 就诊档案：兽医就诊/检查/复查的结构化记录，
 * 包含医院/医生/主诉/诊断/处置/花费/复查日等字段。按 [babyId] 区分宝贝。
 *
 * @property babyId 所属宝贝 id。
 * @property visitAt 就诊时间（毫秒时间戳）。
 * @property hospital 医院/诊所名称。
 * @property doctor 医生姓名。
 * @property complaint 主诉（来诊主要原因）。
 * @property diagnosis 诊断结果。
 * @property treatment 处置/用药（自由文本）。
 * @property cost 本次花费。
 * @property followUpAt 复查日（毫秒时间戳）。
 */
data class PetMedicalCase(
    @SerializedName("id") val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("visit_at") val visitAt: Long,
    @SerializedName("hospital") val hospital: String,
    @SerializedName("doctor") val doctor: String,
    @SerializedName("complaint") val complaint: String,
    @SerializedName("diagnosis") val diagnosis: String,
    @SerializedName("treatment") val treatment: String,
    @SerializedName("cost") val cost: Float,
    @SerializedName("follow_up_at") val followUpAt: Long,
)
