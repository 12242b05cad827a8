/*
 * Gives the app one entry point to its rescue backend: the RescueService object implements
 * RescueApi by passing every interface call straight to ServiceImpl.RESCUE_API and returning the
 * Deferred result without awaiting it. On top of those forwarders sit a few suspend helpers that
 * await results and write them into shared stores. The login path saves the token in App and the
 * profile and binding in UserStore. The refresh path rewrites the same UserStore entries only when
 * their cache has timed out, and the trip calendar reads and fills TripDateStore per vehicle and
 * month. The remaining helpers turn plain File objects into multipart parts before calling the
 * matching upload or face-match request.
 */
package com.tornevel.rescue.network.rescue

import com.tornevel.rescue.App
import com.tornevel.rescue.extension.dateFormat2
import com.tornevel.rescue.extension.takeYearMonthOfDateFormat
import com.tornevel.rescue.module.rescue.dto.RescueCase
import com.tornevel.rescue.module.rescue.dto.RescueInfo
import com.tornevel.rescue.module.rescue.dto.RescueStatus
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.TornevelHttpResult
import com.tornevel.rescue.network.successOr
import com.tornevel.rescue.network.dto.Device
import com.tornevel.rescue.network.dto.FenceInfo
import com.tornevel.rescue.network.dto.FenceSetting
import com.tornevel.rescue.network.dto.Trip
import com.tornevel.rescue.network.dto.TripDate
import com.tornevel.rescue.network.dto.TripDetail
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.store.TripDateStore
import com.tornevel.rescue.store.UserStore
import java.io.File
import kotlinx.coroutines.Deferred
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber

/**
 * As an object there is one instance, and calls made inside it to getUserInfo, getBindings and the
 * like go through its own overrides, which forward to rescueApi.
 */
object RescueService : RescueApi {
    /**
     * Every override below forwards to this delegate with its arguments unchanged, so building the
     * requests and parsing the responses happen in whatever ServiceImpl.RESCUE_API holds.
     */
    private val rescueApi: RescueApi = ServiceImpl.RESCUE_API

    /**
     * Finishes a login: awaits the token request the caller started, then loads the profile and
     * binding and stores all three. It returns the profile and binding as a pair, with the
     * profile's userId already replaced by the token's.
     */
    suspend fun getAndSaveUserInfo(deferredToken: Deferred<TornevelHttpResult<TokenResponse>>)
        : Pair<UserInfo, Binding> {

        // The token is passed to App.saveToken before the profile and binding requests are
        // created, so App already holds the new token when they start; each result in this method
        // is unwrapped with FailAttitude.TOAST.
        val token = deferredToken.await().successOr(FailAttitude.TOAST).apply {
            App.saveToken(this)
        }

        // both requests are started before either is awaited
        val userInfoDeferred = getUserInfo()
        val bindingsDeferred = getBindings()

        // Awaiting in this order only decides which result is unwrapped first, because both
        // requests are already in flight.
        val userInfo = userInfoDeferred.await().successOr(FailAttitude.TOAST)
        val binding = bindingsDeferred.await().successOr(FailAttitude.TOAST)
        // The userId from the token overwrites whatever the profile response carried, so the
        // stored profile and the id passed to userIdActive both match the login token.
        userInfo.userId = token.userId
        UserStore.apply {
            saveUserInfo(userInfo)
            saveBinding(binding)
        }
        // This is called only after both records are saved in UserStore, so anything it reads from
        // there sees the new user.
        App.getInstance().userIdActive(userInfo.userId)
        return Pair(userInfo, binding)
    }

    /**
     * Refreshes the stored profile and binding when UserStore reports that its cache timed out,
     * and otherwise returns without sending any request. Unlike the login path, results here are
     * unwrapped with FailAttitude.NULL.
     */
    suspend fun updateInfosIfNeeded() {
        if(!UserStore.cacheTimeout())
            return
        Timber.i("start to update userInfo and binding")
        // The id is read from the stored profile before the refresh and copied onto the new one,
        // so the refresh keeps the id that login set.
        val userId = UserStore.loadUserInfo().userId

        val userInfoDeferred: Deferred<TornevelHttpResult<UserInfo>> = getUserInfo()
        val bindingsDeferred:  Deferred<TornevelHttpResult<Binding>>  = getBindings()

        val userInfo = userInfoDeferred.await().successOr(FailAttitude.NULL)
        val binding = bindingsDeferred.await().successOr(FailAttitude.NULL)
        userInfo.userId = userId
        // Both records are written together, after both requests have been unwrapped.
        UserStore.apply {
            saveUserInfo(userInfo)
            saveBinding(binding)
        }

        Timber.i("update userInfo and binding success")
    }


    /**
     * Returns the trip days of one vehicle for the month of startDate, taken from TripDateStore
     * when present and otherwise from the calendar request. The cache key is only vehicleId plus
     * the year-month of startDate, so endDate plays no part in the lookup. Two calls for the same
     * vehicle and start month with different end dates get the same cached entry once one of them
     * has saved.
     */
    suspend fun getCachedTripsCalendarByDateRange(vehicleId: String, startDate: String, endDate: String,
                                          save: Boolean) : TripDateStore.CachedTripDate {
        val index = startDate.takeYearMonthOfDateFormat()
        TripDateStore.loadTripDates(vehicleId, index)?.let { return it }

        // Each trip's begin time is formatted with dateFormat2 and duplicates are dropped. For
        // three trips where two format to the same string, the list has two entries.
        val dates = getTripsCalendarByDateRange(vehicleId, startDate, endDate).await().successOr(FailAttitude.LOG).map { it.tripBeginTime.dateFormat2() }.distinct()
        // With save, the dates are written to the store and the entry is read back, so the caller
        // gets the store's object. Without save, a CachedTripDate is built locally and the store
        // is left unchanged.
        return if(save) {
            TripDateStore.saveTripDates(vehicleId, index, dates)
            TripDateStore.loadTripDates(vehicleId, index)!!
        }else
            TripDateStore.CachedTripDate(vehicleId, index, dates)
    }

    /**
     * Passes the same date as both start and end, which asks for a one-day range.
     */
    fun getTripsOfDate(vehicleId: String, date: String)
        = getTripsByDateRange(vehicleId, date, date)

    /**
     * Wraps the file as a multipart part named file under the file's own name. It then calls the
     * public uploadFile overload that takes a Part, which forwards to rescueApi with type passed
     * along unchanged.
     */
    private fun uploadFile(file: File, type: String) : Deferred<TornevelHttpResult<UploadFile>> {
        val fileRequest = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        val fileParts = MultipartBody.Part.createFormData("file", file.name, fileRequest)

        return uploadFile(fileParts, type)
    }

    /**
     * The two wrappers differ only in the type string, LOGO or DRIVECARD, sent with the same file
     * upload.
     */
    fun uploadAvatar(file: File) = uploadFile(file, "LOGO")
    fun uploadDriveCard(file: File) = uploadFile(file, "DRIVECARD")

    /**
     * Sends two PNG parts in a fixed order: file1 as image1 named normal.png and file2 as image2
     * named card.png. Swapping the arguments therefore swaps which image is sent under which
     * field.
     */
    fun faceCompare(file1: File, file2: File) : Deferred<TornevelHttpResult<IdCardCertify>> {
        val request1 = file1.asRequestBody("image/png".toMediaTypeOrNull())
        val request2 = file2.asRequestBody("image/png".toMediaTypeOrNull())
        val part1 = MultipartBody.Part.createFormData("image1", "normal.png", request1)
        val part2 = MultipartBody.Part.createFormData("image2", "card.png", request2)
        return faceMatch(part1, part2)
    }

    /**
     * Each forwarder returns the Deferred without awaiting it, so the caller must await it and
     * unwrap the TornevelHttpResult.
     */
    override fun activeEcall(vehicleId: String, name: String, mobile: String, contactName: String, contactPhone: String,
                             contactRelationship: String, sn: String, plateNum: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.activeEcall(vehicleId, name, mobile, contactName, contactPhone,
                contactRelationship, sn, plateNum)
    }

    override fun bindDevice(sn: String, hwId: String, vehicleId: String): Deferred<TornevelHttpResult<Device>> {
        return rescueApi.bindDevice(sn, hwId, vehicleId)
    }

    override fun bindPhone(code: String, mobile: String, unionId: String, nickName: String, avatar: String): Deferred<TornevelHttpResult<TokenResponse>> {
        return rescueApi.bindPhone(code, mobile, unionId, nickName, avatar)
    }

    override fun bindPush(appId: String, pushId: String, userId: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.bindPush(appId, pushId, userId)
    }

    override fun bindWechat(unionId: String, nickName: String, avatar: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.bindWechat(unionId, nickName, avatar)
    }

    override fun certifyVehicle(vehicleId: String, url: String, isVerify: Int): Deferred<TornevelHttpResult<Vehicle>> {
        return rescueApi.certifyVehicle(vehicleId, url, isVerify)
    }

    override fun closeFenceOutNotice(fenceId: String): Deferred<TornevelHttpResult<Unit>> {
        return rescueApi.closeFenceOutNotice(fenceId)
    }

    override fun createAlipayOrder(productId: String, userId: String): Deferred<TornevelHttpResult<AlipayOrder>> {
        return rescueApi.createAlipayOrder(productId, userId)
    }

    override fun createInsInfo(channel: Int, company: String, expireDate: String): Deferred<TornevelHttpResult<InsuranceInfo>> {
        return rescueApi.createInsInfo(channel, company, expireDate)
    }

    override fun createVehicle(modelId: String, plateNum: String): Deferred<TornevelHttpResult<Vehicle>> {
        return rescueApi.createVehicle(modelId, plateNum)
    }

    /**
     * This overload passes a null vin, engine or regDate straight through, while the other
     * createVehicle takes a modelId instead.
     */
    override fun createVehicle(plateNum: String, vin: String?, engine: String?, regDate: String?): Deferred<TornevelHttpResult<Vehicle>> {
        return rescueApi.createVehicle(plateNum, vin, engine, regDate)
    }

    override fun createWechatOrder(productId: String, userId: String): Deferred<TornevelHttpResult<WechatOrder>> {
        return rescueApi.createWechatOrder(productId, userId)
    }

    override fun deleteAccount(): Deferred<TornevelHttpResult<Unit>> {
        return rescueApi.deleteAccount()
    }

    override fun deleteDevice(sn: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.deleteDevice(sn)
    }

    /**
     * Target of faceCompare, which builds both parts from files.
     */
    override fun faceMatch(file1: MultipartBody.Part, file2: MultipartBody.Part): Deferred<TornevelHttpResult<IdCardCertify>> {
        return rescueApi.faceMatch(file1, file2)
    }

    override fun forgetPassword(mobile: String, password: String, code: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.forgetPassword(mobile, password, code)
    }

    /**
     * Started by both getAndSaveUserInfo and updateInfosIfNeeded, alongside getUserInfo.
     */
    override fun getBindings(): Deferred<TornevelHttpResult<Binding>> {
        return rescueApi.getBindings()
    }

    override fun getBrands(): Deferred<TornevelHttpResult<List<Brand>>> {
        return rescueApi.getBrands()
    }

    override fun getCaseDetail(caseId: String): Deferred<TornevelHttpResult<List<RescueStatus>>> {
        return rescueApi.getCaseDetail(caseId)
    }

    override fun getEcallProducts(): Deferred<TornevelHttpResult<List<EcallProduct>>> {
        return rescueApi.getEcallProducts()
    }

    override fun getFenceInfo(vehicleId: String): Deferred<TornevelHttpResult<FenceInfo>> {
        return rescueApi.getFenceInfo(vehicleId)
    }

    override fun getFenceSetting(vehicleId: String): Deferred<TornevelHttpResult<FenceSetting>> {
        return rescueApi.getFenceSetting(vehicleId)
    }

    override fun getGreenTravelerUrl(): Deferred<TornevelHttpResult<GreenTravelerUrl>> {
        return rescueApi.getGreenTravelerUrl()
    }

    override fun getHomeInfo(): Deferred<TornevelHttpResult<HomeInfo>> {
        return rescueApi.getHomeInfo()
    }

    override fun getInsInfo(): Deferred<TornevelHttpResult<InsuranceInfo>> {
        return rescueApi.getInsInfo()
    }

    override fun getInsUrl(kind: Int, engineNo: String, ownerName: String, ownerPhone: String, ownerIdNo: String, plateNo: String, vin: String, sn: String): Deferred<TornevelHttpResult<InsuranceUrl>> {
        return rescueApi.getInsUrl(kind, engineNo, ownerName, ownerPhone, ownerIdNo, plateNo, vin, sn)
    }

    override fun getLatestTripList(vehicleId: String): Deferred<TornevelHttpResult<List<Trip>>> {
        return rescueApi.getLatestTripList(vehicleId)
    }

    override fun getMessages(): Deferred<TornevelHttpResult<Message>> {
        return rescueApi.getMessages()
    }

    override fun getModels(brand: String, factory: String, series: String): Deferred<TornevelHttpResult<Map<String, List<VehicleModel>>>> {
        return rescueApi.getModels(brand, factory, series)
    }

    override fun getRescueCases(vehicleId: String): Deferred<TornevelHttpResult<List<RescueCase>>> {
        return rescueApi.getRescueCases(vehicleId)
    }

    override fun getRescueInfo(vehicleId: String): Deferred<TornevelHttpResult<RescueInfo>> {
        return rescueApi.getRescueInfo(vehicleId)
    }

    override fun getSeries(brand: String): Deferred<TornevelHttpResult<List<Map<String, List<String>>>>> {
        return rescueApi.getSeries(brand)
    }

    override fun getTripDetail(tripId: String): Deferred<TornevelHttpResult<TripDetail>> {
        return rescueApi.getTripDetail(tripId)
    }

    override fun getTripList(vehicleId: String, startDate: String, endDate: String): Deferred<TornevelHttpResult<List<Trip>>> {
        return rescueApi.getTripList(vehicleId, startDate, endDate)
    }

    /**
     * getTripsOfDate calls this with startDate equal to endDate.
     */
    override fun getTripsByDateRange(vehicleId: String, startDate: String, endDate: String): Deferred<TornevelHttpResult<List<Trip>>> {
        return rescueApi.getTripsByDateRange(vehicleId, startDate, endDate)
    }

    /**
     * getCachedTripsCalendarByDateRange awaits this only when TripDateStore has no entry for the
     * vehicle and month.
     */
    override fun getTripsCalendarByDateRange(vehicleId: String, startDate: String, endDate: String): Deferred<TornevelHttpResult<List<TripDate>>> {
        return rescueApi.getTripsCalendarByDateRange(vehicleId, startDate, endDate)
    }

    override fun getUserInfo(): Deferred<TornevelHttpResult<UserInfo>> {
        return rescueApi.getUserInfo()
    }

    override fun ignoreFenceFromPush(fenceId: String): Deferred<TornevelHttpResult<Unit>> {
        return rescueApi.ignoreFenceFromPush(fenceId)
    }

    override fun login(mobile: String, password: String): Deferred<TornevelHttpResult<TokenResponse>> {
        return rescueApi.login(mobile, password)
    }

    override fun loginByThree(unionId: String): Deferred<TornevelHttpResult<TokenResponse>> {
        return rescueApi.loginByThree(unionId)
    }

    override fun modifyUserinfo(realName: String, nickName: String, gender: String, birthday: String, avatar: String, idCard: String, mobile: String): Deferred<TornevelHttpResult<UserInfo>> {
        return rescueApi.modifyUserinfo(realName, nickName, gender, birthday, avatar, idCard, mobile)
    }

    override fun resetPassword(password: String, code: String): Deferred<TornevelHttpResult<TokenResponse>> {
        return rescueApi.resetPassword(password, code)
    }

    override fun sendBindPhoneCode(mobile: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.sendBindPhoneCode(mobile)
    }

    override fun sendForgetPasswordCode(mobile: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.sendForgetPasswordCode(mobile)
    }

    override fun sendLoginCode(mobile: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.sendLoginCode(mobile)
    }

    override fun sendResetPasswordCode(mobile: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.sendResetPasswordCode(mobile)
    }

    override fun sendSignupCode(mobile: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.sendSignupCode(mobile)
    }

    override fun signup(mobile: String, password: String, code: String): Deferred<TornevelHttpResult<TokenResponse>> {
        return rescueApi.signup(mobile, password, code)
    }

    override fun smsLogin(mobile: String, pinCode: String): Deferred<TornevelHttpResult<TokenResponse>> {
        return rescueApi.smsLogin(mobile, pinCode)
    }

    override fun startEcall(vehicleId: String, map: Map<String, String>): Deferred<TornevelHttpResult<Unit>> {
        return rescueApi.startEcall(vehicleId, map)
    }

    override fun unBindWechat(unionId: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.unBindWechat(unionId)
    }

    override fun updateEcall(vehicleId: String, name: String, mobile: String, contactName: String, contactPhone: String, contactRelationship: String): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.updateEcall(vehicleId, name, mobile, contactName, contactPhone, contactRelationship)
    }

    override fun updateFenceSetting(vehicleId: String, radius: Int, auto: Int): Deferred<TornevelHttpResult<Unit>> {
        return rescueApi.updateFenceSetting(vehicleId, radius, auto)
    }

    override fun updateInsInfo(policyId: String, id: String, channel: Int, company: String, expireDate: String): Deferred<TornevelHttpResult<InsuranceInfo>> {
        return rescueApi.updateInsInfo(policyId, id, channel, company, expireDate)
    }

    override fun updateInsSmsSwitch(status: Int): Deferred<TornevelHttpResult<Void>> {
        return rescueApi.updateInsSmsSwitch(status)
    }

    override fun updateVehicle(vehicleId: String, modelId: String?, plateNum: String, vin: String, engine: String, regDate: String): Deferred<TornevelHttpResult<Vehicle>> {
        return rescueApi.updateVehicle(vehicleId, modelId, plateNum, vin, engine, regDate)
    }

    override fun updateVehicleWhenCertify(vehicleId: String, plate: String, vin: String, engine: String, regDate: String, isDefault: Int, isVerify: Int, url: String): Deferred<TornevelHttpResult<Vehicle>> {
        return rescueApi.updateVehicleWhenCertify(vehicleId, plate, vin, engine, regDate, isDefault, isVerify, url)
    }

    /**
     * Reached from the private File overload, and through it from uploadAvatar and
     * uploadDriveCard.
     */
    override fun uploadFile(file: MultipartBody.Part, type: String): Deferred<TornevelHttpResult<UploadFile>> {
        return rescueApi.uploadFile(file, type)
    }

    /**
     * Takes the same arguments as certifyVehicle but is forwarded to the separate verifyVehicle
     * request.
     */
    override fun verifyVehicle(vehicleId: String, url: String, isVerify: Int): Deferred<TornevelHttpResult<Vehicle>> {
        return rescueApi.verifyVehicle(vehicleId, url, isVerify)
    }
}
