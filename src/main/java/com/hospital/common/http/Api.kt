/*
 * Wraps each call of the Retrofit service interface in a one-call function: the function builds
 * the request, composes it with a transformer, and subscribes an ApiCallback built from the
 * caller's success lambda and, where offered, an error lambda. Responses in the BaseEntry envelope
 * go through defaultTransformer, which counts code 200 as success and emits data; getRobotAnswer
 * alone uses robotTransformer, which counts code 0 as success and emits result. Both transformers
 * run the request on the IO scheduler, turn upstream failures into whatever
 * ExceptionWrapper.handleException returns, turn other codes into CustomException, and deliver on
 * the Android main thread. Many request paths are built from AppManager.appType when the function
 * runs, so that value picks the c1 or c2 endpoint.
 */
package com.hospital.common.http

import com.hospital.common.common.AppManager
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
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

object Api {
    /**
     * Created once, when the Api object is first touched, so ApiClient.retrofit must be usable at
     * that point; every function below shares this one service instance.
     */
    private val apiService = ApiClient.retrofit.create(ApiService::class.java)

    /**
     * Order matters here: onErrorResumeNext sits before flatMap, so only transport or parsing
     * failures pass through handleException, while the CustomException raised for a bad code
     * reaches the subscriber unchanged. Example: an envelope with code 200 emits its data; an
     * envelope with code 500 ends the stream with CustomException(500, message).
     */
    private fun <T : Any> defaultTransformer(): ObservableTransformer<BaseEntry<T>, T> {
        return ObservableTransformer { upstream ->
            upstream
                .subscribeOn(Schedulers.io())
                //将异常转为自定义异常
                .onErrorResumeNext(Function<Throwable, Observable<BaseEntry<T>>> {
                    // The replacement stream fails at once with the wrapped throwable, so
                    // subscribers never see the raw network or parse exception.
                    Observable.error(ExceptionWrapper.handleException(it))
                })
                .flatMap {
                    // 200 is the only accepted code; any other value fails the stream even if data
                    // is filled in. In RxJava 2, Observable.just rejects null, so a null data here
                    // would also end as an error from inside flatMap, and that error skips
                    // handleException.
                    if (it.code == 200)
                        Observable.just(it.data)
                    else
                        Observable.error(CustomException(it.code, it.message))
                }
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Same chain as defaultTransformer, but for the RobotBaseEntry envelope, whose success code,
     * payload field and message field differ.
     */
    private fun <T : Any> robotTransformer(): ObservableTransformer<RobotBaseEntry<T>, T> {
        return ObservableTransformer { upstream ->
            upstream
                .subscribeOn(Schedulers.io())
                //将异常转为自定义异常
                .onErrorResumeNext(Function<Throwable, Observable<RobotBaseEntry<T>>> {
                    Observable.error(ExceptionWrapper.handleException(it))
                })
                .flatMap {
                    // Here success is code 0, not 200; any nonzero code becomes
                    // CustomException(code, msg).
                    if (it.code == 0)
                        Observable.just(it.result)
                    else
                        Observable.error(CustomException(it.code, it.msg))
                }
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Only a success lambda is passed, so a failure is left to whatever ApiCallback does when it
     * has no error lambda; the same holds for every function below that takes no error parameter.
     */
    fun getAppInfo(app_type: String, type: String, success: (AppInfo) -> Unit) =
        apiService.getAppInfo(app_type, type)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Sends the file as multipart form data with a text part named type and a file part named
     * file. The path follows the app type, for example appType 2 gives api/c2/common/uploadFile.
     * With its block body this function returns Unit, so the value from subscribe is not handed
     * back, unlike the expression-bodied functions.
     */
    fun uploadFile(
        type: Int,
        file: File,
        success: (UploadFile) -> Unit,
        error: ((Throwable) -> Unit)? = null
    ) {
        // The body is always labelled application/octet-stream, whatever the file holds; OkHttp
        // reads the file only when the request body is written, which happens on the IO scheduler.
        val body = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        // The numeric type travels as its decimal text, for example 3 becomes the form value "3".
        val typePart = MultipartBody.Part.createFormData("type", type.toString())
        // file.name, without its directory, becomes the file name the server sees in the part
        // header.
        val filePart = MultipartBody.Part.createFormData("file", file.name, body)
        apiService.uploadFile(
            "api/c${AppManager.appType}/common/uploadFile",
            typePart,
            filePart
        )
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))
    }

    fun updateDoctorStatus(status: Int, success: (Any) -> Unit) =
        apiService.updateDoctorStatus(status)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Posts to message/saveMessage under the current app type; the success lambda receives an Int
     * from the response data.
     */
    fun sendMessage(
        to_id: Int, type: Int, content: String, success: (Int) -> Unit,
        error: ((Throwable) -> Unit)? = null
    ) =
        apiService.sendMessage("api/c${AppManager.appType}/message/saveMessage", to_id, type, content)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * Calls the same service method as sendMessage; only the path differs, cs/saveMessage instead
     * of message/saveMessage.
     */
    fun sendCSMessage(
        to_id: Int, type: Int, content: String, success: (Int) -> Unit,
        error: ((Throwable) -> Unit)? = null
    ) =
        apiService.sendMessage("api/c${AppManager.appType}/cs/saveMessage", to_id, type, content)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * record_id is an Int here while getMessageList takes it as a String.
     */
    fun getValidTime(record_id: Int, success: (ValidTime) -> Unit) =
        apiService.getValidTime("api/c${AppManager.appType}/message/getValidTime", record_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * page and page_size are passed through unchecked; the result arrives wrapped in Page.
     */
    fun getMessageList(
        record_id: String,
        page: Int,
        page_size: Int,
        success: (Page<Message>) -> Unit
    ) =
        apiService.getMessageList("api/c${AppManager.appType}/message/msgDetail", record_id, page, page_size)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getDoctorDetail(id: String, success: (DoctorDetail) -> Unit) =
        apiService.getDoctorDetail(id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getPatientDetail(
        success: (PatientDetail) -> Unit,
        error: ((Throwable) -> Unit)? = null
    ) =
        apiService.getPatientDetail()
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    fun getDoctorInfo(success: (DoctorInfo) -> Unit, error: ((Throwable) -> Unit)? = null) =
        apiService.getDoctorInfo()
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * The caller gives both the token and the full url, so, unlike most calls here, this path does
     * not depend on AppManager.appType.
     */
    fun getDoctorInfo2CA(
        token: String,
        url: String,
        success: (DoctorInfo) -> Unit,
        error: ((Throwable) -> Unit)? = null
    ) =
        apiService.getDoctorInfo2CA(token, url)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * name is passed as given, with no trimming or empty check, so an empty name is still sent.
     */
    fun searchDoctor(name: String, page: Int, page_size: Int, success: (Page<DoctorContact>) -> Unit) =
        apiService.searchDoctor(name, page, page_size)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Every field is nullable, so a caller can send only the fields it wants to change; nulls go
     * to the service method unchanged.
     */
    fun updateDoctorInfo(
        head_pic: String?,
        name: String?,
        good_at: String?,
        intro: String?,
        ask_status: Int?,
        success: (Any) -> Unit
    ) =
        apiService.updateDoctorInfo(head_pic, name, good_at, intro, ask_status)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun endChat(order_id: Int, success: (Any) -> Unit) =
        apiService.endChat(order_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * The path is fixed to c1 whatever the app type, and applyId may be null.
     */
    fun finishQuestion(id: Int, grade: Int, applyId: Int?, success: (Int) -> Unit, error: ((Throwable) -> Unit)? = null) =
        apiService.finishQuestion("api/c1/question/finishQuestion", id, grade, applyId)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * Fixed to the c2 path whatever the app type; applyFinishQuestion below does the same.
     */
    fun cancelQuestion(order_id: Int, success: (Int) -> Unit, error: ((Throwable) -> Unit)? = null) =
        apiService.cancelQuestion("api/c2/question/cancelQuestion", order_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    fun applyFinishQuestion(order_id: Int, success: (Int) -> Unit, error: ((Throwable) -> Unit)? = null) =
        apiService.applyFinishQuestion("api/c2/question/applyFinish", order_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * Path follows the app type, for example appType 1 gives api/c1/question/recordDetail.
     */
    fun getQuestionDetail(id: Int, success: (QuestionDetail) -> Unit) =
        apiService.getQuestionDetail("api/c${AppManager.appType}/question/recordDetail", id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Besides to_id, type and content, id is sent too, which sendMessage does not take.
     */
    fun sendQuestionMessage(to_id: Int, type: Int, content: String, id: Int, success: (Int) -> Unit, error: ((Throwable) -> Unit)? = null) =
        apiService.sendQuestionMessage("api/c${AppManager.appType}/question/saveMessage", to_id, type, content, id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * Only appType 1 uses the c1 path with getAnswerList. Every other value goes to c2 through
     * getAnswerListByOrderId, a separate service method.
     */
    fun getAnswerList(id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit) =
        (if (AppManager.appType == 1)
            apiService.getAnswerList("api/c1/question/msgList", id, page, page_size)
        else
            apiService.getAnswerListByOrderId("api/c2/question/msgList", id, page, page_size)
                ).compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * The image list and the optional trumb_image go to the service as given; an empty list is not
     * rejected here.
     */
    fun addDynamic(content: String, image: List<String>, trumb_image: String?, success: (Any) -> Unit) =
        apiService.addDynamic(content, image, trumb_image)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun deleteDynamic(id: Int, success: (Any) -> Unit) =
        apiService.deleteDynamic(id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * p_id may be null and is forwarded unchanged.
     */
    fun addDynamicComment(content: String, id: Int, p_id: Int?, success: (Any) -> Unit) =
        apiService.addDynamicComment(content, id, p_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun updateMyBackgroundImage(id: Int, friend_image: String, success: (Any) -> Unit) =
        apiService.updateMyBackgroundImage(id, friend_image)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getMyBackgroundImage(id: Int, success: (DoctorBackgroundInfo) -> Unit) =
        apiService.getMyBackgroundImage(id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun putApproval(id: Int, success: (Any) -> Unit) =
        apiService.putApproval(id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * u_id is nullable and handed to the service as is.
     */
    fun getDynamicList(u_id: String?, page: Int, page_size: Int, success: (Page<DynamicDetail>) -> Unit) =
        apiService.getDynamicList(u_id, page, page_size)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getMyDynamicList(page: Int, page_size: Int, success: (Page<DynamicDetail>) -> Unit) =
        apiService.getMyDynamicList(page, page_size)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getDynamicDetail(id: Int, success: (DynamicDetail) -> Unit) =
        apiService.getDynamicDetail(id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getDynamicCommentList(id: String, page: Int, page_size: Int, success: (Page<DynamicComment>) -> Unit) =
        apiService.getDynamicCommentList(id, page, page_size)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getDynamicApprovalList(id: String, page: Int, page_size: Int, success: (Page<HasManyCollect>) -> Unit) =
        apiService.getDynamicApprovalList(id, page, page_size)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Only moduleType 1 selects end_consultation; every other value, for example 0 or 2, selects
     * end_patient_room. Both paths are under c2 whatever the app type.
     */
    fun endConsultation(moduleType: Int, id: String, success: (Any) -> Unit) =
        apiService.endConsultation(if (moduleType == 1)
            "api/c2/remote/end_consultation"
        else
            "api/c2/remote/end_patient_room", id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * content_type is sent alongside type and content; none of them are checked here.
     */
    fun sendConsultationMessage(
        id: Int,
        type: Int,
        content: String,
        content_type: Int,
        success: (Any) -> Unit,
        error: ((Throwable) -> Unit)? = null
    ) =
        apiService.sendConsultationMessage(id, type, content, content_type)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    fun uploadChannelId(
        id: Int,
        type: Int,
        channel_id: String,
        success: (Any) -> Unit,
        error: ((Throwable) -> Unit)? = null
    ) =
        apiService.uploadChannelId(id, type, channel_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    fun applyAudioVideo(type: Int, doctor_id: Int, success: (Any) -> Unit, error: ((Throwable) -> Unit)? = null) =
        apiService.applyAudioVideo(type, doctor_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * The save path is saveFzMessage for both app types, while getReviewMessageList below switches
     * its list path by app type.
     */
    fun sendReviewMessage(to_id: Int, type: Int, content: String, id: Int, success: (Any) -> Unit, error: ((Throwable) -> Unit)? = null) =
        apiService.sendReviewMessage("api/c${AppManager.appType}/medicine/saveFzMessage", to_id, type, content, id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * appType 1 reads api/c1/medicine/msgList; any other value, for example 2, reads
     * api/c2/medicine/msgFzList.
     */
    fun getReviewMessageList(id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit) =
        apiService.getReviewMessageList("api/c${AppManager.appType}/medicine/${if (AppManager.appType == 1) "msgList" else "msgFzList"}", id, page, page_size)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getMedicineDetail(id: Int, success: (MedicineDetail) -> Unit) =
        apiService.getMedicineDetail(id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getPrescriptionList(type: Int, page: Int, page_size: Int, success: (Page<Prescription>) -> Unit) =
        apiService.getPrescriptionList(type, page, page_size)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * elec_img is sent with the record id; the call succeeds only on code 200 like the others.
     */
    fun addEletricPrescription(id: Int, elec_img: String, success: (Any) -> Unit) =
        apiService.addEletricPrescription(id, elec_img)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun sendTransferMessage(to_id: Int, type: Int, content: String, success: (Any) -> Unit, error: ((Throwable) -> Unit)? = null) =
        apiService.sendTransferMessage(to_id, type, content)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    fun getTransferMessageList(id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit) =
        apiService.getTransferMessageList(id, page, page_size)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun updateLiveState(id: Int, status: Int, success: (Any) -> Unit) =
        apiService.updateLiveState(id, status)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * appType 1 uses the c1 health/knowledge path, and every other value uses the shorter c2 know
     * path; addGift below splits the same way.
     */
    fun getGiftList(success: (List<Gift>) -> Unit) =
        apiService.getGiftList(if (AppManager.appType == 1) "api/c1/health/knowledge/gifts" else "api/c2/know/gifts")
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * total_amount is sent as the caller computed it; it is not derived here from gift_num.
     */
    fun addGift(gift_id: Int, gift_num: Int, total_amount: Double, live_id: Int, method_pay: Int, success: (Any) -> Unit, error: ((Throwable) -> Unit)? = null) =
        apiService.addGift(
            if (AppManager.appType == 1) "api/c1/health/knowledge/payGifts" else "api/c2/know/payGifts",
            gift_id, gift_num, total_amount, live_id, method_pay
        )
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * measurement_time may be null; date is sent as a plain string with no format check here.
     */
    fun addBloodSugarData(date: String, blood_sugar: Float, measurement_time: Int?, success: (Any) -> Unit) =
        apiService.addBloodSugarData(date, blood_sugar, measurement_time)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun registerCA(name: String, id_card: String, phone: String, success: (RegisterCABack) -> Unit) =
        apiService.registerCA(name, id_card, phone)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun registerYWXCA(id_card: String, license: String, license_type: String, success: (Any) -> Unit) =
        apiService.registerYWXCA(id_card, license, license_type)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Like getDoctorInfo2CA, token and url come from the caller, and map's entries go to the
     * service unchanged.
     */
    fun registerGZCA(token: String, url: String, map: Map<String, String>, success: (Any) -> Unit) =
        apiService.registerGZCA(token, url, map)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Same shape as registerGZCA: caller-supplied token, url and map.
     */
    fun changePresStatus(token: String, url: String, map: Map<String, String>, success: (Any) -> Unit) =
        apiService.changePresStatus(token, url, map)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Still callable, but the Deprecated annotation makes the compiler warn at each call site.
     */
    @Deprecated("人脸识别合并在开处方")
    fun verifyFace(face_image: String, success: (Any) -> Unit) =
        apiService.verifyFace(face_image)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Both this and getCheckImageList return a plain List of CheckReport, not a Page.
     */
    fun getPatientCaseList(patient_id: Int, success: (List<CheckReport>) -> Unit) =
        apiService.getPatientCaseList(patient_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getCheckImageList(patient_id: Int, success: (List<CheckReport>) -> Unit) =
        apiService.getCheckImageList(patient_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * No page arguments are sent, yet the result is typed as a Page.
     */
    fun getCheckRecordList(h_id: String, patient_id: Int, success: (Page<CheckRecord>) -> Unit) =
        apiService.getCheckRecordList(h_id, patient_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getInspectionRecordList(
        h_id: String,
        patient_id: Int,
        success: (Page<InspectionRecord>) -> Unit
    ) =
        apiService.getInspectionRecordList(h_id, patient_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Both detail calls return CheckDetail; they differ only in which service method they hit.
     */
    fun getCheckRecordDetail(
        h_id: String,
        patient_id: Int,
        report_no: String,
        success: (CheckDetail) -> Unit
    ) =
        apiService.getCheckRecordDetail(h_id, patient_id, report_no)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getInspectionRecordDetail(
        h_id: String,
        patient_id: Int,
        report_no: String,
        success: (CheckDetail) -> Unit
    ) =
        apiService.getInspectionRecordDetail(h_id, patient_id, report_no)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun verificateSign(signGroupId: String, success: (Any) -> Unit) =
        apiService.verificateSign(signGroupId)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * The returned CertAuthData is what a caller would need before it can ask getCertAuthResult,
     * which takes a certify_id.
     */
    fun certAuth(
        h_id: String,
        cert_name: String,
        cert_no: String,
        success: (CertAuthData) -> Unit
    ) =
        apiService.certAuth(h_id, cert_name, cert_no)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    fun getCertAuthResult(
        h_id: String,
        certify_id: String,
        success: (Any) -> Unit,
        error: ((Throwable) -> Unit)? = null
    ) =
        apiService.getCertAuthResult(h_id, certify_id)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * Takes no arguments; the success lambda receives Any, so the caller must cast the data.
     */
    fun getHId(success: (Any) -> Unit, error: ((Throwable) -> Unit)? = null) =
        apiService.getHId()
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success, error))

    /**
     * The only function that uses robotTransformer, so success here depends on code 0 and the
     * lambda receives the result field.
     */
    fun getRobotAnswer(question: Question, success: (RobotResult) -> Unit) =
        apiService.getRobotAnswer(question)
            .compose(robotTransformer())
            .subscribe(ApiCallback(success))

    fun getAgent(success: (Agent) -> Unit) =
        apiService.getAgent()
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))

    /**
     * Despite its name, this goes through defaultTransformer, so it needs code 200; audio_text and
     * dur may be null.
     */
    fun sendRobotMessage(to_id: Int, type: Int, content: String, audio_text: String?, dur: Long?, success: (Any) -> Unit) =
        apiService.sendRobotMessage(to_id, type, content, audio_text, dur)
            .compose(defaultTransformer())
            .subscribe(ApiCallback(success))
}
