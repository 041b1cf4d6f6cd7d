/*
 * Holds top-level constants shared across the app: header and JSON field names for the server API,
 * numeric error codes the API returns, Intent and SharedPreferences keys, activity request codes,
 * camera and content identifiers, billing and report field names, and camera input sizes. Nothing
 * here holds state, and every value is fixed; MATCHER_EMAIL is the only value that is not const.
 */
package jp.co.telvezo.aicfm.util

/**
 * API関連
 */

/** リトライ後ネットワークエラーとなるエラーステータスコード */
const val FUEL_NETWORK_ERROR_STATUS_CODE = -1

/**リトライ後503エラーとなるエラーステータスコード */
const val API_ERROR_STATUS_CODE_503 = 503

/**
 * Requestキー
 */
const val API_KEY_ACCESS_TOKEN = "X-Oss-Api-Key"

/** [API_KEY_PIN_CODE] 6桁数字コード */
const val API_KEY_PIN_CODE = "pinCode"

/** メールアドレス */
const val API_KEY_MAIL_ADDRESS = "mailAddress"

/** pinCode */
const val API_KEY_MAIL_CODE = "code"

/** デバイスID */
const val API_KEY_DEVICE_ID = "deviceId"

/** カメラ名 */
const val API_KEY_CAMERA_NAME = "cameraName"

/** return 結果項目 */
const val RESPONSE_KEY_RESULT = "result"

/** カメラ追加済みフラグ */
const val RESPONSE_KEY_TERM_FLAG = "termFlag"

/** API連携エラー識別ステータスコード */
const val RESPONSE_KEY_ERROR_CODE = "errorCode"

/** 課金ステータス */
const val RESPONSE_KEY_PAYMENT_STATE = "paymentState"

/** 登録ユーザーEmail */
const val RESPONSE_KEY_MAIL_ADDRESS = "mailAddress"

/** 接続許可されているアカウントのアクセスキー */
const val RESPONSE_KEY_TOKEN = "accessToken"

/**
 * API結果エラー
 */
const val API_ERROR_ACCESSTOKEN_INVALID = 1000

/**
 * Error codes are grouped by hundreds: 100x for token, device and receipt authorization, 120x for
 * mail registration, 130x for camera registration and 160x for receipts, with 1400 placed last,
 * out of numeric order.
 */
const val API_ERROR_ACCESSTOKEN_EXPIRED = 1001

const val API_ERROR_DEVICE_REMOVEALED = 1002

const val API_ERROR_AUTH_RECEIPT_EXPIRED = 1003

const val API_ERROR_MAIL_DUPLICATE = 1200

const val API_ERROR_MAIL_DUPLICATE_USER = 1201

const val API_ERROR_TOKEN_DISAGREMENT = 1203

const val API_ERROR_TOKEN_EXPIRE = 1204

const val API_ERROR_CAMERA_NAME_DUPLICATE = 1300

const val API_ERROR_CAMERA_NAME_FORMAT = 1301

const val API_ERROR_DEVICE_LIMIT = 1302

const val API_ERROR_RECEIPT_EXPIRED = 1601

const val API_ERROR_SIGNATURE_ERROR = 1602

const val API_ERROR_NOT_FINISH_TUTORIAL = 1400

/**
 * 定数
 */

const val SUPPORT_MAIL = "support@mail.example"

/** メールアドレス正規表現 */
val MATCHER_EMAIL = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")

/**インテントキー　メールアドレス */
const val INTENT_KEY_MAIL_ADDRESS = "address"

const val INTENT_KEY_TITLE = "title"

/**
 * PreferenceKey
 */
/** アクセストークン */
const val PREFERENCE_KEY_ACCESS_TOKEN = "PREFERENCE_KEY_ACCESS_TOKEN"

/** カメラID */
const val PREFERENCE_KEY_CAMERA_ID = "PREFERENCE_KEY_CAMERA_ID"

/**
 * Preference keys use their own constant name as the stored key string, so they stay distinct as
 * long as the names do.
 */
const val PREFERENCE_KEY_REGISTER_ADDRESS = "PREFERENCE_KEY_REGISTER_ADDRESS"

const val PREFERENCE_KEY_DEVICE_NAME = "PREFERENCE_KEY_DEVICE_NAME"

const val PREFERENCE_KEY_CONTENT = "PREFERENCE_KEY_CONTENT"


/**
 * Six dashes, the same length as the six-digit pin code.
 */
const val PIN_CODE_DEFAULT = "------"

/** カメラ名最大文字数　*/
const val CAMERA_NAME_MAX_LENGTH = 20

/** リクエストコード 設定画面 */
const val REQUEST_SETTING = 100

/** リクエストコード 外部ストレージ　*/
const val REQUEST_READ_STORAGE = 100

/** リクエストコード 電話状態　*/
const val REQUEST_READ_PHONE_STATE = 200

/**リクエストコード カメラ起動　*/
const val REQUEST_USE_CAMERA = 300

/**リクエストコード 画像・動画選択　*/
const val REQUEST_GALLERY = 200

/** インテントキー アップデートフラグ*/
const val INTENT_KEY_UPDATE_FLAG = "INTENT_KEY_UPDATE_FLAG"

/**カメラID 背面カメラ */
const val CAMERA_ID_BACK = "0"

/**カメラID 前面カメラ */
const val CAMERA_ID_FRONT = "1"

/**コンテンツ種類　画像　*/
const val CONTENT_TYPE_IMAGE = 0

/**コンテンツ種類　動画　*/
const val CONTENT_TYPE_VIDEO = 1

/**コンテンツ種類　未設定　*/
const val CONTENT_TYPE_NOTHING = -1

/**レポートテーブル解析回数制限　*/
const val ANALYSIS_ERROR_LIMIT = 3


/**
 * InApp / Play Buiiling
 */

const val PAYMENT_STATE_CANCELED = 0

/**
 * Field names for a purchase's data and its signature.
 */
const val API_KEY_RECEIPT = "purchaseData"
const val API_KEY_DATA_SIGNATURE = "dataSignature"

const val API_KEY_EXPIRED_AT = "expiredAt"

/** アイテムID　*/
const val ITEM_NAME = "jp.co.telvezo.aicamera.mobile.inapp.standard"

/**
 * APIレポート
 */

const val API_KEY_REPORTS_LIST = "reports"

/**
 * Field names that go with the reports list key above.
 */
const val API_KEY_REPORTS_DATE = "detectedAt"

const val API_KEY_REPORTS_AGE = "age"

const val API_KEY_REPORTS_GENDER = "gender"

const val API_KEY_REPORT_SEND_FLAG = "reportSendFlag"

/** 強制アップデート */
const val API_KEY_FORCED_UPDATE = "forcedUpdateVersionCode"

// カメラ関連項目
const val PCN_INPUT_LANDSCAPE_WIDTH = 512

/**
 * 512 by 384 gives a 4:3 landscape input.
 */
const val PCN_INPUT_LANDSCAPE_HEIGHT = 384

/**
 * 360 by 640 gives a 9:16 portrait input, so it is not the landscape size turned sideways.
 */
const val PCN_INPUT_PORTRAIT_WIDTH = 360

const val PCN_INPUT_PORTRAIT_HEIGHT = 640

/**
 * 位置情報関連
 */

// 更新間隔時間
const val TRACKING_MIN_TIME = 5 * 60

/**
 * レイアウト
 */
const val DEFAULT_KEYBOARD_HEIGHT_DP = 148
