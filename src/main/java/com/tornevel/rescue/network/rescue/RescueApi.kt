/*
 * Declares the rescue backend's endpoints as a Retrofit interface; ServiceImpl builds its
 * implementation, and every call passes through AuthHeaderInterceptor, which adds the token
 * headers. Writes mostly use form encoding, where each @Field becomes one name=value pair, while
 * reads pass ids in @Path and filters in @Query. Some fixed query values such as channel_id=37 or
 * app_type=3 are written into the path strings themselves, so callers cannot change them. Gson
 * maps each JSON reply onto the type inside TornevelHttpResult.
 */
package com.tornevel.rescue.network.rescue

import com.tornevel.rescue.module.rescue.dto.RescueCase
import com.tornevel.rescue.module.rescue.dto.RescueInfo
import com.tornevel.rescue.module.rescue.dto.RescueStatus
import com.tornevel.rescue.network.TornevelHttpResult
import com.tornevel.rescue.network.dto.Device
import com.tornevel.rescue.network.dto.FenceInfo
import com.tornevel.rescue.network.dto.FenceSetting
import com.tornevel.rescue.network.dto.Trip
import com.tornevel.rescue.network.dto.TripDate
import com.tornevel.rescue.network.dto.TripDetail
import com.tornevel.rescue.network.dto.Vehicle

import kotlinx.coroutines.Deferred

import okhttp3.MultipartBody

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit service for the rescue backend. Every call returns a Deferred that must be awaited;
 * results arrive wrapped in TornevelHttpResult, and Void or Unit bodies carry no payload.
 */
interface RescueApi {
    // 短信登录
    @POST("/1/pin_code/signin")
    @FormUrlEncoded
    fun sendLoginCode(@Field("mobile") mobile: String): Deferred<TornevelHttpResult<Void>>

    // 密码登录
    @POST("/1/user/signin")
    @FormUrlEncoded
    fun login(
        @Field("mobile") mobile: String,
        @Field("password") password: String
    ): Deferred<TornevelHttpResult<TokenResponse>>

    //用户登录
    @POST("/1/user/signin/quick")
    @FormUrlEncoded
    fun smsLogin(
        @Field("mobile") mobile: String,
        @Field("pin_code") pinCode: String
    ): Deferred<TornevelHttpResult<TokenResponse>>

    //微信登录
    @POST("/1/user/sign_in/xcx")
    @FormUrlEncoded
    fun loginByThree(@Field("union_id") unionId: String): Deferred<TornevelHttpResult<TokenResponse>>

    //微信绑定手机号
    @POST("/1/user/bind_weixin")
    @FormUrlEncoded
    fun bindPhone(
        @Field("pin_code") code: String,
        @Field("mobile") mobile: String,
        @Field("union_id") unionId: String,
        @Field("nick_name") nickName: String,
        @Field("avatar") avatar: String

    ): Deferred<TornevelHttpResult<TokenResponse>>

    //绑定小程序
    @POST("/1/user/xcx/bind")
    @FormUrlEncoded
    fun bindWechat(
        @Field("union_id") unionId: String,
        @Field("nick_name") nickName: String,
        @Field("avatar") avatar: String
    ): Deferred<TornevelHttpResult<Void>>

    //解绑小程序
    @POST("/1/user/xcx/unbind")
    @FormUrlEncoded
    fun unBindWechat(
        @Field("union_id") unionId: String
    ): Deferred<TornevelHttpResult<Void>>

    //注册
    @POST("/1/user/signup?channel_id=37")
    @FormUrlEncoded
    fun signup(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("pin_code") code: String
    ): Deferred<TornevelHttpResult<TokenResponse>>

    //短信验证码
    @POST("/1/pin_code/signup")
    @FormUrlEncoded
    fun sendSignupCode(
        @Field("mobile") mobile: String
    ): Deferred<TornevelHttpResult<Void>>

    //忘记密码
    @PUT("1/user/forget_password")
    @FormUrlEncoded
    fun forgetPassword(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("pin_code") code: String
    ): Deferred<TornevelHttpResult<Void>>

    //忘记密码短信验证码
    @POST("1/pin_code/forget_password")
    @FormUrlEncoded
    fun sendForgetPasswordCode(
        @Field("mobile") mobile: String
    ): Deferred<TornevelHttpResult<Void>>


    /**
     * Sends no parameters of its own; the token headers from AuthHeaderInterceptor are the only
     * part of the request that differs between users.
     */
    @GET("/1/rescue/index")
    fun getHomeInfo(): Deferred<TornevelHttpResult<HomeInfo>>


    //获取产品目录
    @GET("/1/ecall/products")
    fun getEcallProducts(): Deferred<TornevelHttpResult<List<EcallProduct>>>

    //手机绑定微信小程序
    @POST("/1/pin_code/bind_wx")
    @FormUrlEncoded
    fun sendBindPhoneCode(
        @Field("mobile") mobile: String
    ): Deferred<TornevelHttpResult<Void>>

    //获取手机号和微信用户信息
    @GET("/1/rescue/user_info")
    fun getUserInfo(): Deferred<TornevelHttpResult<UserInfo>>

    //获取品牌
    @GET("/1/model/brands")
    fun getBrands(): Deferred<TornevelHttpResult<List<Brand>>>

    //根据品牌获取factory、
    @GET("/1/model/brands/{brand}/brand_name")
    fun getSeries(
        @Path("brand") brand: String
    ): Deferred<TornevelHttpResult<List<Map<String, List<String>>>>>

    /**
     * Retrofit URL-encodes each query value, so brand, factory and series names containing spaces
     * or non-ASCII characters can be passed unchanged; the reply groups VehicleModel lists under
     * string keys.
     */
    @GET("/1/model/brands/factories/series")
    fun getModels(
        @Query("brand_name") brand: String,
        @Query("factory_name") factory: String,
        @Query("series_name") series: String
    ): Deferred<TornevelHttpResult<Map<String, List<VehicleModel>>>>

    //获取用户绑定的车辆
    @GET("/1/user/bindings?single_vehicle=true&is_model=true")
    fun getBindings(): Deferred<TornevelHttpResult<Binding>>

    /**
     * Overloaded with the four-argument createVehicle below: this one sends model_id and fixes
     * is_default=1 in the query, while the other sends neither model_id nor is_default.
     */
    @POST("/1/vehicles?channel_id=37&is_default=1")
    @FormUrlEncoded
    fun createVehicle(
        @Field("model_id") modelId: String,
        @Field("plate_num") plate: String
    ): Deferred<TornevelHttpResult<Vehicle>>

    @POST("/1/vehicles?channel_id=37")
    @FormUrlEncoded
    fun createVehicle(
        @Field("plate_num") plate: String,
        @Field("vin") vin: String?,
        @Field("engine_num") engine_num: String?,
        @Field("reg_date") reg_date: String?
    ): Deferred<TornevelHttpResult<Vehicle>>


    /**
     * Only model_id may be null and thereby omitted; is_default=1 rides in the query string here,
     * whereas updateVehicleWhenCertify sends is_default as a form field chosen by the caller.
     */
    @PUT("/1/vehicles/{vehicle_id}?is_default=1")
    @FormUrlEncoded
    fun updateVehicle(
        @Path("vehicle_id") id: String,
        @Field("model_id") modelId: String?,
        @Field("plate_num") plate: String,
        @Field("vin") vin: String,
        @Field("engine_num") engine_num: String,
        @Field("reg_date") reg_date: String
    ): Deferred<TornevelHttpResult<Vehicle>>

    /**
     * Same PUT URL as updateVehicleWhenCertify, but only url and is_verify are sent;
     * certifyVehicle takes the same two fields yet targets the /verification subpath.
     */
    @PUT("/1/vehicles/{vehicle_id}")
    @FormUrlEncoded
    fun verifyVehicle(
        @Path("vehicle_id") id: String,
        @Field("url") url: String,
        @Field("is_verify") is_verify: Int
    ): Deferred<TornevelHttpResult<Vehicle>>

    /**
     * Sends the vehicle record and the verification fields in one form, so both travel in a single
     * request; the Int fields go out as their decimal strings.
     */
    @PUT("/1/vehicles/{vehicle_id}")
    @FormUrlEncoded
    fun updateVehicleWhenCertify(
        @Path("vehicle_id") id: String,
        @Field("plate_num") plate: String,
        @Field("vin") vin: String,
        @Field("engine_num") engine_num: String,
        @Field("reg_date") reg_date: String,
        @Field("is_default") is_default: Int,
        @Field("is_verify") is_verify: Int,
        @Field("url") url: String
    ): Deferred<TornevelHttpResult<Vehicle>>

    /**
     * Unlike verifyVehicle, the vehicle id is followed by /verification, so the same url and
     * is_verify values reach a different endpoint.
     */
    @PUT("/1/vehicles/{vehicle_id}/verification")
    @FormUrlEncoded
    fun certifyVehicle(
        @Path("vehicle_id") id: String,
        @Field("url") url: String,
        @Field("is_verify") is_verify: Int
    ): Deferred<TornevelHttpResult<Vehicle>>


    /**
     * Differs from getTripsByDateRange only by the leading slash; with the default base URL, which
     * has no path, both resolve to the same address.
     */
    @GET("/1/trip/list/{vehicleId}")
    fun getTripList(
        @Path("vehicleId") id: String,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String
    ):Deferred<TornevelHttpResult<List<Trip>>>

    /**
     * The day=3 query value is fixed in the path string; only the vehicle id varies per call.
     */
    @GET("/1/students/tripsRecent/{vehicleId}?day=3")
    fun getLatestTripList(
        @Path("vehicleId") vehicleId: String
    ): Deferred<TornevelHttpResult<List<Trip>>>


    /**
     * The vehicle id sits before /info here but after /setting in getFenceSetting, so the two path
     * templates are not interchangeable.
     */
    @GET("/1/fence/{vehicle_id}/info")
    fun getFenceInfo(@Path("vehicle_id") id: String): Deferred<TornevelHttpResult<FenceInfo>>

    /**
     * Reads the setting that updateFenceSetting writes with a POST to the same path.
     */
    @GET("/1/fence/setting/{vehicle_id}")
    fun getFenceSetting(@Path("vehicle_id") id: String): Deferred<TornevelHttpResult<FenceSetting>>

    /**
     * radius and auto are Int fields and go into the form as decimal strings, for example a radius
     * of 500 becomes radius=500.
     */
    @POST("/1/fence/setting/{vehicle_id}")
    @FormUrlEncoded
    fun updateFenceSetting(
        @Path("vehicle_id") id: String,
        @Field("radius") radius: Int,
        @Field("auto") auto: Int
    ): Deferred<TornevelHttpResult<Unit>>


    /**
     * Without a leading slash Retrofit resolves this path relative to the base URL's path, whereas
     * paths starting with a slash replace that path; with the default base URL, which has none,
     * both forms end up at the same address.
     */
    @GET("1/trip/list/{vehicleId}")
    fun getTripsByDateRange(
        @Path("vehicleId") vehicleId: String,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String
    ): Deferred<TornevelHttpResult<List<Trip>>>

    /**
     * Same URL and queries as getTripsByDateRange; only the element type differs, so Gson reads
     * each list entry as a TripDate and skips JSON fields that TripDate does not declare.
     */
    @GET("1/trip/list/{vehicleId}")
    fun getTripsCalendarByDateRange(
        @Path("vehicleId") vehicleId: String,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String
    ): Deferred<TornevelHttpResult<List<TripDate>>>

    /**
     * details=true and with_simple_behavior=true are fixed flags in the path string; only the trip
     * id is filled in.
     */
    @GET("1/trips/{tripId}/track?details=true&with_simple_behavior=true")
    fun getTripDetail(@Path("tripId") tripId: String): Deferred<TornevelHttpResult<TripDetail>>


    @POST("/1/images/face/match")
    @Multipart
    fun faceMatch(
        @Part file1: MultipartBody.Part,
        @Part file2: MultipartBody.Part
    ): Deferred<TornevelHttpResult<IdCardCertify>>

    /**
     * type travels in the query string, not as a multipart part; the reply is an UploadFile
     * carrying url and url_preview.
     */
    @POST("/1/user/images")
    @Multipart
    fun uploadFile(
        @Part file: MultipartBody.Part,
        @Query("type") type: String
    ): Deferred<TornevelHttpResult<UploadFile>>


    //绑定设备
    @POST("1/devices/vehicle")
    @FormUrlEncoded
    fun bindDevice(
        @Field("sn") sn: String,
        @Field("hw_id") hw_id: String,
        @Field("vehicle_id") vehicle_id: String
    ): Deferred<TornevelHttpResult<Device>>

    //删除设备
    @DELETE("1/devices/vehicle")
    fun deleteDevice(@Query("sn") sn: String): Deferred<TornevelHttpResult<Void>>

    //修改个人信息
    @PUT("/1/user/update")
    @FormUrlEncoded
    fun modifyUserinfo(
        @Field("real_name") realName: String,
        @Field("nick_name") nickName: String,
        @Field("sex") gender: String,
        @Field("birthday") birthday: String,
        @Field("logo_url") avatar: String,
        @Field("id_card") idCard: String,
        @Field("phone_num") mobile: String
    ): Deferred<TornevelHttpResult<UserInfo>>

    //注销
    @DELETE("/1/user")
    fun deleteAccount(): Deferred<TornevelHttpResult<Unit>>

    //微信支付
    @POST("/1/ecall/orders?pay_type=wxpay")
    @FormUrlEncoded
    fun createWechatOrder(
        @Field("product_id") productId: String,
        @Field("userId") userId: String
    ): Deferred<TornevelHttpResult<WechatOrder>>

    //支付宝支付
    @POST("/1/ecall/orders?pay_type=alipay")
    @FormUrlEncoded
    fun createAlipayOrder(
        @Field("product_id") productId: String,
        @Field("userId") userId: String
    ): Deferred<TornevelHttpResult<AlipayOrder>>


    //修改重置密码
    @PUT("1/user/reset_password")
    @FormUrlEncoded
    fun resetPassword(
        @Field("password") password: String,
        @Field("pin_code") code: String
    ): Deferred<TornevelHttpResult<TokenResponse>>

    //修改重置密码短信验证码
    @POST("1/pin_code/reset_password")
    @FormUrlEncoded
    fun sendResetPasswordCode(
        @Field("mobile") mobile: String
    ): Deferred<TornevelHttpResult<Void>>

    //车险录入
    @POST("/1/user_policy/")
    @FormUrlEncoded
    fun createInsInfo(
        @Field("buy_channel") buyChannel: Int,
        @Field("company") insCompany: String,
        @Field("expire_date") endDate: String
    ): Deferred<TornevelHttpResult<InsuranceInfo>>

    /**
     * Carries no id or query; apart from the headers added by AuthHeaderInterceptor the request is
     * identical for every caller.
     */
    @GET("/1/user_policy")
    fun getInsInfo(): Deferred<TornevelHttpResult<InsuranceInfo>>

    /**
     * The policy appears twice, as {policy_id} in the path and as the id form field, taken from
     * two separate arguments; buy_channel goes out as a decimal string.
     */
    @PUT("/1/user_policy/{policy_id}")
    @FormUrlEncoded
    fun updateInsInfo(
        @Path("policy_id") id: String,
        @Field("id") insId: String,
        @Field("buy_channel") buyChannel: Int,
        @Field("company") insCompany: String,
        @Field("expire_date") endDate: String
    ): Deferred<TornevelHttpResult<InsuranceInfo>>

    /**
     * status is the only field and is sent as its decimal string.
     */
    @PUT("/1/user_policy/sms")
    @FormUrlEncoded
    fun updateInsSmsSwitch(@Field("status") status: Int): Deferred<TornevelHttpResult<Void>>

    //忽略围栏弹窗提醒
    @PUT("/1/fence/no_send/{fence_id}")
    fun ignoreFenceFromPush(@Path("fence_id") id: String): Deferred<TornevelHttpResult<Unit>>

    /**
     * Has no form fields or body, so Retrofit sends the PUT with an empty request body;
     * ignoreFenceFromPush above has the same shape on the no_send path.
     */
    @PUT("/1/fence/close/{fence_id}")
    fun closeFenceOutNotice(@Path("fence_id") id: String): Deferred<TornevelHttpResult<Unit>>

    /**
     * Reads the same healthlink vehicle path that activeEcall posts to and updateEcall puts to; of
     * those two, only activeEcall also sends sn and plateNum.
     */
    @GET("/1/healthlink/vehicles/{vehicleId}")
    fun getRescueInfo(
        @Path("vehicleId") vehicleId: String
    ): Deferred<TornevelHttpResult<RescueInfo>>

    //新增ecall
    @POST("/1/healthlink/vehicles/{vehicleId}")
    @FormUrlEncoded
    fun activeEcall(
        @Path("vehicleId") vehicleId: String,
        @Field("name") name: String,
        @Field("mobile") mobile: String,
        @Field("emergency_contact_person") contactName: String,
        @Field("emergencyContact_phone") contactPhone: String,
        @Field("emergency_contact") contactRelationship: String,
        @Field("sn") sn: String,
        @Field("plateNum") plateNum: String
    ): Deferred<TornevelHttpResult<Void>>

    //更新ecall
    @PUT("/1/healthlink/vehicles/{vehicleId}")
    @FormUrlEncoded
    fun updateEcall(
        @Path("vehicleId") vehicleId: String,
        @Field("name") name: String,
        @Field("mobile") mobile: String,
        @Field("emergency_contact_person") contactName: String,
        @Field("emergencyContact_phone") contactPhone: String,
        @Field("emergency_contact") contactRelationship: String
    ): Deferred<TornevelHttpResult<Void>>

    // 申请绿牌
    @GET("/1/greentraveler/url")
    fun getGreenTravelerUrl(): Deferred<TornevelHttpResult<GreenTravelerUrl>>

    /**
     * 初始化推送参数
     */
    @POST("/1/messages/config?app_type=3&device_os=android&proxy_type=getui")
    @FormUrlEncoded
    fun bindPush(
        @Field("local_app_id") appId: String,
        @Field("push_id") pushId: String,
        @Field("user_id") userId: String
    ): Deferred<TornevelHttpResult<Void>>

    // 获取消息
    @GET("1/messages/page?app_type=3&page_no=0&page_size=100")
    fun getMessages(): Deferred<TornevelHttpResult<Message>>

    // 申请保险
    @GET("/1/insurances/entry")
    fun getInsUrl(
        @Query("kind") kind: Int,
        @Query("engine_no") engineNo: String,
        @Query("owner_name") ownerName: String,
        @Query("owner_phone") ownerPhone: String,
        @Query("owner_id_no") ownerIdNo: String,
        @Query("plate_no") plateNo: String,
        @Query("vin") vin: String,
        @Query("sn") sn: String
    ): Deferred<TornevelHttpResult<InsuranceUrl>>

    // 查看救援初始状态
    @GET("/1/healthlink/vehicles/{vehicleId}/cases")
    fun getRescueCases(
        @Path("vehicleId") vehicleId: String
    ): Deferred<TornevelHttpResult<List<RescueCase>>>
    @GET("/1/healthlink/cases/{caseId}/status")
    fun getCaseDetail(
        @Path("caseId") caseId: String
    ): Deferred<TornevelHttpResult<List<RescueStatus>>>
    // 开始救助
    @POST("/1/healthlink/vehicles/{vehicle_id}/cases")
    @FormUrlEncoded
    fun startEcall(
        @Path("vehicle_id") vId: String,
        @FieldMap params: Map<String, String>
    ): Deferred<TornevelHttpResult<Unit>>
}
