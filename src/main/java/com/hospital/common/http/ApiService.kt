/*
 * Declares the Retrofit endpoints the app calls for doctor profiles, consultations and chat,
 * prescriptions, CA certificate registration, check and inspection reports, a social feed, health
 * data and gifts. Every method returns an RxJava Observable, and every one except getRobotAnswer
 * wraps its response in BaseEntry, whose data field carries the typed payload. Relative paths
 * resolve against the Retrofit base URL. Methods that take an @Url argument let the caller choose
 * the whole endpoint for each call. GET methods send their arguments as query parameters, and
 * @FormUrlEncoded POSTs send them as form fields; a null argument is left out of the request.
 */
package com.hospital.common.http

import com.hospital.common.entry.Agent
import com.hospital.common.entry.AppInfo
import com.hospital.common.entry.CertAuthData
import com.hospital.common.entry.CheckDetail
import com.hospital.common.entry.CheckRecord
import com.hospital.common.entry.CheckReport
import com.hospital.common.entry.DoctorBackgroundInfo
import com.hospital.common.entry.DoctorContact
import com.hospital.common.entry.DoctorDetail
import com.hospital.common.entry.DoctorInfo
import com.hospital.common.entry.DynamicComment
import com.hospital.common.entry.DynamicDetail
import com.hospital.common.entry.Gift
import com.hospital.common.entry.HasManyCollect
import com.hospital.common.entry.InspectionRecord
import com.hospital.common.entry.MedicineDetail
import com.hospital.common.entry.Message
import com.hospital.common.entry.Page
import com.hospital.common.entry.PatientDetail
import com.hospital.common.entry.Prescription
import com.hospital.common.entry.QuestionDetail
import com.hospital.common.entry.RegisterCABack
import com.hospital.common.entry.UploadFile
import com.hospital.common.entry.ValidTime
import com.hospital.common.entry.robot.Question
import com.hospital.common.entry.robot.RobotBaseEntry
import com.hospital.common.entry.robot.RobotResult
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {

    @Multipart
    @POST
    fun uploadFile(@Url url: String, @Part type: MultipartBody.Part, @Part file: MultipartBody.Part): Observable<BaseEntry<UploadFile>>

    /**
     * 医生详情
     */
    @GET("api/c1/doctor/detail")
    fun getDoctorDetail(@Query("id") id: String): Observable<BaseEntry<DoctorDetail>>

    /**
     * 医生列表
     */
    @GET("api/c2/user/getDoctorList")
    fun searchDoctor(
        @Query("name") name: String?,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Observable<BaseEntry<Page<DoctorContact>>>

    /**
     * 发起远程医疗
     */
    @FormUrlEncoded
    @POST("api/c2/remote/many_text_image")
    fun sendConsultationMessage(
        @Field("id") id: Int,
        @Field("type") type: Int,
        @Field("content") content: String,
        @Field("content_type") contentType: Int
    ): Observable<BaseEntry<Any>>


    /**
     * 上传通道ID
     */
    @FormUrlEncoded
    @POST("api/c2/remote/channel_id")
    fun uploadChannelId(@Field("id") id: Int, @Field("type") type: Int, @Field("channel_id") channelId: String): Observable<BaseEntry<Any>>

    /**
     * 我的电子处方
     */
    @GET("api/c1/prescription/list")
    fun getPrescriptionList(
        @Query("type") type: Int,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Observable<BaseEntry<Page<Prescription>>>


    /**
     * 认证注册CA
     */
    @FormUrlEncoded
    @POST("api/ac/addPerson")
    fun registerCA(@Field("name") name: String?, @Field("id_card") idCard: String, @Field("mobile") phone: String): Observable<BaseEntry<RegisterCABack>>

    /**
     * AgentCA取证
     */
    @FormUrlEncoded
    @POST("api/ac/getSignData")
    fun verificateSign(@Field("signGroupId") signGroupId: String): Observable<BaseEntry<Any>>


    /**
     * AgentCA回调修改处方状态
     */
    @FormUrlEncoded
    @POST
    fun changePresStatus(@Header("Authorization") token: String, @Url url: String, @FieldMap map: Map<String, String>): Observable<BaseEntry<Any>>

    /**
     * Sends elec_img as a plain string field together with the numeric id.
     */
    @FormUrlEncoded
    @POST("api/c1/medicine/uploadElec")
    fun addEletricPrescription(@Field("id") id: Int, @Field("elec_img") elecImg: String): Observable<BaseEntry<Any>>

    /**
     * The id is nullable; when null the form is posted with no id field at all.
     */
    @FormUrlEncoded
    @POST
    fun endConsultation(@Url url: String, @Field("id") id: String?): Observable<BaseEntry<Any>>

    /**
     * 获取药品订单详情
     */
    @GET("api/c1/medicine/orderDetail")
    fun getMedicineDetail(@Query("id") id: Int): Observable<BaseEntry<MedicineDetail>>

    /**
     * 获取消息列表
     */
    @GET
    fun getMessageList(@Url url: String, @Query("record_id") id: String?, @Query("page") page: Int, @Query("page_size") pageSize: Int): Observable<BaseEntry<Page<Message>>>

    /**
     * The payload is typed as Int, while sendReviewMessage on the same field set types it as Any.
     */
    @FormUrlEncoded
    @POST
    fun sendMessage(@Url url: String, @Field("to_id") to_id: Int, @Field("type") type: Int, @Field("content") content: String): Observable<BaseEntry<Int>>

    /**
     * Same fields as sendMessage plus an extra id field.
     */
    @FormUrlEncoded
    @POST
    fun sendQuestionMessage(@Url url: String, @Field("to_id") to_id: Int, @Field("type") type: Int, @Field("content") content: String, @Field("id") id: Int): Observable<BaseEntry<Int>>

    /**
     * The Kotlin parameter is named id but is sent under the key order_id.
     */
    @FormUrlEncoded
    @POST
    fun sendReviewMessage(@Url url: String, @Field("to_id") to_id: Int, @Field("type") type: Int, @Field("content") content: String, @Field("order_id") id: Int): Observable<BaseEntry<Any>>

    /**
     * Only the id query parameter is added to the caller's URL.
     */
    @GET
    fun getQuestionDetail(@Url url: String, @Query("id") id: Int): Observable<BaseEntry<QuestionDetail>>

    /**
     * The argument is named record_id but goes out under the query key id, so the server sees
     * id=<value>.
     */
    @GET
    fun getValidTime(@Url url: String, @Query("id") record_id: Int): Observable<BaseEntry<ValidTime>>

    /**
     * Paged like the other message lists: the caller passes page and page_size each time.
     */
    @GET
    fun getReviewMessageList(@Url url: String, @Query("id") id: Int, @Query("page") page: Int, @Query("page_size") pageSize: Int): Observable<BaseEntry<Page<Message>>>

    /**
     * This differs from getAnswerListByOrderId only in the query key: id here, order_id there.
     */
    @GET
    fun getAnswerList(@Url url: String, @Query("id") id: Int, @Query("page") page: Int, @Query("page_size") pageSize: Int): Observable<BaseEntry<Page<Message>>>

    @GET
    fun getAnswerListByOrderId(@Url url: String, @Query("order_id") id: Int, @Query("page") page: Int, @Query("page_size") pageSize: Int): Observable<BaseEntry<Page<Message>>>

    /**
     * applyId is nullable and is left out when null; id and grade are always sent.
     */
    @FormUrlEncoded
    @POST
    fun finishQuestion(@Url url: String, @Field("id") id: Int, @Field("grade") grade: Int, @Field("applyId") applyId: Int?): Observable<BaseEntry<Int>>

    /**
     * A GET that sends order_id in the query string and returns an Int payload.
     */
    @GET
    fun applyFinishQuestion(@Url url: String, @Query("order_id") order_id: Int): Observable<BaseEntry<Int>>

    /**
     * Fixed path, unlike the other question endpoints, which take a caller URL.
     */
    @FormUrlEncoded
    @POST("api/c2/message/finish")
    fun endChat(@Field("order_id") order_id: Int): Observable<BaseEntry<Any>>

    /**
     * Same shape as applyFinishQuestion: a caller URL plus order_id as a query parameter.
     */
    @GET
    fun cancelQuestion(@Url url: String, @Query("order_id") order_id: Int): Observable<BaseEntry<Int>>

    /**
     * Takes no arguments; the Agent payload comes back in BaseEntry.data.
     */
    @GET("api/c1/cs/getCs")
    fun getAgent(): Observable<BaseEntry<Agent>>

    /**
     * The Kotlin parameter is named type because class is a keyword, but the query key sent is
     * class.
     */
    @GET("api/c1/user/version")
    fun getAppInfo(@Query("app_type") app_type: String, @Query("class") type: String): Observable<BaseEntry<AppInfo>>

    /**
     * Same shape as changePresStatus: the caller supplies the Authorization header, the full URL
     * and a map whose entries each become one form field.
     */
    @FormUrlEncoded
    @POST
    fun registerGZCA(@Header("Authorization") token: String, @Url url: String, @FieldMap map: Map<String, String>): Observable<BaseEntry<Any>>

    /**
     * Text and audio messages share this call; whichever of content, audio_text and dur is null is
     * simply not sent, and dur is written as the Long's decimal text.
     */
    @FormUrlEncoded
    @POST("api/c1/cs/sendAutoMsg")
    fun sendRobotMessage(@Field("to_id") toId: Int, @Field("type") type: Int, @Field("content") content: String?, @Field("audio_text") audioText: String?, @Field("dur") duration: Long?): Observable<BaseEntry<Any>>

    /**
     * Returns a paged result keyed by hospital id and patient id.
     */
    @GET("api/c2/report/patientCheckReport")
    fun getCheckRecordList(@Query("h_id") hId: String, @Query("patient_id") patientId: Int): Observable<BaseEntry<Page<CheckRecord>>>

    /**
     * Returns the same CheckDetail type as getInspectionRecordDetail; only the path differs.
     */
    @GET("api/c2/report/checkDetail")
    fun getCheckRecordDetail(@Query("h_id") hId: String, @Query("patient_id") patientId: Int, @Query("report_no") reportNo: String): Observable<BaseEntry<CheckDetail>>

    /**
     * Returns a plain List, not a Page, so there is no paging here.
     */
    @GET("api/c2/report/imaging")
    fun getCheckImageList(@Query("patient_id") patientId: Int): Observable<BaseEntry<List<CheckReport>>>

    @GET("api/c2/report/inspectionDetail")
    fun getInspectionRecordDetail(@Query("h_id") hId: String, @Query("patient_id") patientId: Int, @Query("report_no") reportNo: String): Observable<BaseEntry<CheckDetail>>


    /**
     * Paged counterpart of getCheckRecordList for inspection reports.
     */
    @GET("api/c2/report/patientInspectionReport")
    fun getInspectionRecordList(@Query("h_id") hId: String, @Query("patient_id") patientId: Int): Observable<BaseEntry<Page<InspectionRecord>>>

    /**
     * Every field is sent even when empty; a null field is omitted.
     */
    @FormUrlEncoded
    @POST("api/c2/user/index")
    fun updateDoctorInfo(
        @Field("head_pic") avatarUrl: String?,
        @Field("name") name: String?,
        @Field("good_at") goodAt: String?,
        @Field("intro") intro: String?,
        @Field("ask_status") asStatus: Int?
    ): Observable<BaseEntry<Any>>

    /**
     * Same path as updateDoctorInfo: GET reads the profile and POST writes it.
     */
    @GET("api/c2/user/index")
    fun getDoctorInfo(): Observable<BaseEntry<DoctorInfo>>

    /**
     * The caller passes both the full URL and the Authorization header value.
     */
    @GET
    fun getDoctorInfo2CA(@Header("Authorization") token: String, @Url url: String): Observable<BaseEntry<DoctorInfo>>

    /**
     * Retrofit repeats the image[] field once per list element, so an empty list sends no image
     * field; trumb_image is left out when null.
     */
    @FormUrlEncoded
    @POST("api/c2/user/friend/index")
    fun addDynamic(
        @Field("content") content: String,
        @Field("image[]") image: List<String>,
        @Field("trumb_image") thumbImage: String?
    ): Observable<BaseEntry<Any>>

    /**
     * u_id is nullable and is left out of the query when null.
     */
    @GET("api/c2/user/friend/circlrIndex")
    fun getDynamicList(
        @Query("u_id") id: String?,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Observable<BaseEntry<Page<DynamicDetail>>>

    /**
     * Same path as addDynamic: GET lists entries and POST creates one.
     */
    @GET("api/c2/user/friend/index")
    fun getMyDynamicList(
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Observable<BaseEntry<Page<DynamicDetail>>>

    /**
     * Deletes by numeric id sent as a form field.
     */
    @FormUrlEncoded
    @POST("api/c2/user/friend/delIndex")
    fun deleteDynamic(@Field("id") id: Int): Observable<BaseEntry<Any>>

    /**
     * A GET with the entry id as a query parameter.
     */
    @GET("api/c2/user/friend/collect")
    fun putApproval(@Query("id") id: Int): Observable<BaseEntry<Any>>

    /**
     * Takes the entry id as a String, while getDynamicDetail takes an Int.
     */
    @GET("api/c2/user/friend/collectList")
    fun getDynamicApprovalList(
        @Query("id") id: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Observable<BaseEntry<Page<HasManyCollect>>>

    /**
     * p_id is nullable; when null the comment is posted without it.
     */
    @FormUrlEncoded
    @POST("api/c2/user/friend/addComment")
    fun addDynamicComment(
        @Field("content") content: String,
        @Field("id") id: Int,
        @Field("p_id") pId: Int?
    ): Observable<BaseEntry<Any>>

    /**
     * Paged list keyed by a String id, like getDynamicApprovalList.
     */
    @GET("api/c2/user/friend/commmentList")
    fun getDynamicCommentList(
        @Query("id") id: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Observable<BaseEntry<Page<DynamicComment>>>

    /**
     * Single entry by Int id, returned as the same DynamicDetail type used in the list calls.
     */
    @GET("api/c2/user/friend/circlrDetail")
    fun getDynamicDetail(@Query("id") id: Int): Observable<BaseEntry<DynamicDetail>>

    /**
     * blood_sugar is sent as the Float's text form, and measurement_time is left out when null.
     */
    @FormUrlEncoded
    @POST("api/c1/health/add_blood_sugar")
    fun addBloodSugarData(
        @Field("date") date: String,
        @Field("blood_sugar") blood_sugar: Float,
        @Field("measurement_time") measurement_time: Int?
    ): Observable<BaseEntry<Any>>

    /**
     * The image goes as one URL-encoded form field holding whatever string the caller passes.
     */
    @FormUrlEncoded
    @POST("api/c2/medicine/verifyFace")
    fun verifyFace(@Field("face_image") data: String): Observable<BaseEntry<Any>>


    /**
     * The absolute address overrides the base URL, the Question body is serialized as JSON, and
     * the reply uses RobotBaseEntry instead of BaseEntry.
     */
    @Headers("Content-Type: application/json")
    @POST("https://api.ruyi.ai/v1/message")
    fun getRobotAnswer(@Body body: Question?): Observable<RobotBaseEntry<RobotResult>>

    /**
     * 认证注册CA
     */
    @FormUrlEncoded
    @POST("api/c2/user/registerCa")
    fun registerYWXCA(@Field("id_card") idCard: String, @Field("license") license: String, @Field("license_type") licenseType: String): Observable<BaseEntry<Any>>

    /**
     * 证书认证接口
     * @param h_id 医院编号
     * @param cert_name 证书名称
     * @param cert_no 证书编号
     */
    @GET("api/auth/cert_auth")
    fun certAuth(@Query("h_id") h_id: String, @Query("cert_name") cert_name: String, @Query("cert_no") cert_no: String): Observable<BaseEntry<CertAuthData>>

    /**
     * 获取用户信息
     */
    @GET("api/c1/user/user_info")
    fun getPatientDetail(): Observable<BaseEntry<PatientDetail>>

    /**
     * 认证结果
     */
    @GET("api/auth/auth_result")
    fun getCertAuthResult(@Query("h_id") h_id: String, @Query("certify_id") certify_id: String): Observable<BaseEntry<Any>>


    /**
     * The payload is untyped (Any), so callers must read data themselves.
     */
    @GET("api/common/hospital/index")
    fun getHId(): Observable<BaseEntry<Any>>

    /**
     * 赠送礼物
     */
    @FormUrlEncoded
    @POST()
    fun addGift(@Url url: String, @Field("gift_id") giftId: Int, @Field("gift_num") giftNum: Int, @Field("total_amount") totalAmount: Double, @Field("live_id") liveID: Int, @Field("method_pay") methodPay: Int): Observable<BaseEntry<Any>>

    /**
     * 礼物列表
     *
     */
    @GET
    fun getGiftList(@Url url: String): Observable<BaseEntry<List<Gift>>>

    /**
     * Fixed-path sender that pairs with getTransferMessageList.
     */
    @FormUrlEncoded
    @POST("api/c2/medicine/saveMessage")
    fun sendTransferMessage(@Field("to_id") to_id: Int, @Field("type") type: Int, @Field("content") content: String): Observable<BaseEntry<Any>>

    /**
     * 获取转诊订单聊天列表
     */
    @GET("api/c2/medicine/msgList")
    fun getTransferMessageList(@Query("id") id: Int, @Query("page") page: Int, @Query("page_size") pageSize: Int): Observable<BaseEntry<Page<Message>>>

    /**
     * 更新直播链接状态
     */
    @FormUrlEncoded
    @POST("api/c2/know/liveStatus")
    fun updateLiveState(@Field("id") id: Int, @Field("status") status: Int): Observable<BaseEntry<Any>>

    /**
     * 申请音视频问诊
     */
    @FormUrlEncoded
    @POST("api/c1/medicine/exchangeApply")
    fun applyAudioVideo(@Field("type") type: Int, @Field("doctor_id") doctor_id: Int): Observable<BaseEntry<Any>>


    /**
     * Returns a plain List of CheckReport, the same type as getCheckImageList.
     */
    @GET("api/c2/user/patient_case")
    fun getPatientCaseList(@Query("patient_id") patientId: Int): Observable<BaseEntry<List<CheckReport>>>

    /**
     * 更新音视频状态
     */
    @FormUrlEncoded
    @POST("api/c2/user/avStatus")
    fun updateDoctorStatus(@Field("status") status: Int) : Observable<BaseEntry<Any>>

    /**
     * 获取个人主页
     */
    @GET("api/c2/user/friend/getFriendInfo")
    fun getMyBackgroundImage(@Query("id") id: Int) : Observable<BaseEntry<DoctorBackgroundInfo>>

    /**
     * 更新个人主页
     */
    @FormUrlEncoded
    @POST("api/c2/user/friend/postFriendInfo")
    fun updateMyBackgroundImage(@Field("id") id: Int,@Field("friend_image") friend_image: String) : Observable<BaseEntry<Any>>
}
