/*
 * Holds the AC55 command IDs, top-level builders that turn app requests into complete send frames,
 * and decoders for reply payloads. Most builders pass one parameter byte to Ac55Frame.buildCmd,
 * which keeps only its low 8 bits. Longer or empty parameters go through Ac55Frame.build, and
 * buildSetTime lays out its frame by hand using the same header, LEN and checksum rules. The from
 * lookup maps the cmd byte of a parsed reply back to an entry, so a matching decoder can read its
 * payload.
 */
package com.ixvono.device.protocol.glass

import java.util.Calendar
import java.util.TimeZone

/**
 * AC55 眼镜控制命令 ID。
 * 发送用 sOp=0xAB；设备回包可能为 0xAC。
 */
enum class Ac55Command(val cmd: Int) {
    /** LED 亮度 */
    LED_BRIGHTNESS(0x01),
    /** 录音时长 (秒) */
    RECORD_DURATION(0x02),
    /** 麦克风开关 */
    MICROPHONE(0x03),
    /** 佩戴检测开关 */
    WEAR_DETECT(0x04),
    /** 语音唤醒指令 id */
    VOICE_COMMAND(0x06),
    /** 查询电量 (0~100, charging) */
    BATTERY(0x17),
    /** 拍照 */
    PHOTO(0x22),
    /** 热点信息；查询热点用 GET_WIFI_INFO P1=0x25/0x45 */
    WIFI_INFO(0x25),
    /** BLE 图传：请求图片 */
    BLE_PHOTO_REQ(0x36),
    /** BLE 图传：分片数据 */
    BLE_PHOTO_DATA(0x37),
    /** WiFi 热点信息：P1=0x25 热点名, P1=0x45 P2P 名 */
    GET_WIFI_INFO(0x39),
    /** BLE 图传结束；P1=0x51 查询缩略图数量 */
    BLE_PHOTO_END(0x40),
    /** 设备状态 */
    STATUS(0x42),
    /** 文件数量 */
    FILE_COUNT(0x45),
    /** App 获取设备状态 */
    APP_GET_DEVICE_STATUS(0x48),
    /** 时间同步 */
    SET_TIME(0x59),
    /** Wi‑Fi OTA */
    WIFI_OTA(0x63),
    /** 获取客制化 */
    GET_CUSTOMER(0x64),
    /** 获取功能列表 */
    GET_SUPPORT_FUNCTION(0x95)
    ;

    companion object {
        /**
         * This is a linear search over the entries. Each listed ID is distinct, so at most one
         * entry matches, and an ID not listed gives null.
         */
        fun from(cmd: Int): Ac55Command? = values().find { it.cmd == cmd }
    }
}

/** 获取客制化的完整帧 */
val getCustomerFrame: ByteArray = byteArrayOf(0xAB.toByte(), 0x55, 0x00, 0x02, 0x64, 0x64)

/**
 * Each single-parameter frame is 7 bytes with LEN 3. For example, battery gives AB 55 00 03 17 32
 * 49, where 0x17 + 0x32 = 0x49.
 */
fun buildGetDevicePower(): ByteArray = Ac55Frame.buildCmd(Ac55Command.BATTERY.cmd, 0x32)

fun buildAppGetDeviceStatus(): ByteArray = Ac55Frame.buildCmd(Ac55Command.APP_GET_DEVICE_STATUS.cmd, 0x44)

fun buildGetSupportFunction(): ByteArray = Ac55Frame.buildCmd(Ac55Command.GET_SUPPORT_FUNCTION.cmd, 0x00)

fun buildActionSync(): ByteArray = Ac55Frame.buildCmd(Ac55Command.FILE_COUNT.cmd, 0x00)

/**
 * The style value is masked to its low byte, so 256 is sent as 0.
 */
fun buildTakePhoto(style: Int = 0): ByteArray = Ac55Frame.buildCmd(Ac55Command.PHOTO.cmd, style)

fun buildGetWifiInfoAp(): ByteArray = Ac55Frame.buildCmd(Ac55Command.GET_WIFI_INFO.cmd, 0x25)

fun buildGetWifiInfoP2p(): ByteArray = Ac55Frame.buildCmd(Ac55Command.GET_WIFI_INFO.cmd, 0x45)

fun buildApWifiOta(): ByteArray = Ac55Frame.buildCmd(Ac55Command.WIFI_OTA.cmd, 0x30)

fun buildApWifiOtaOff(): ByteArray = Ac55Frame.buildCmd(Ac55Command.WIFI_OTA.cmd, 0x00)

fun buildP2pWifiOta(): ByteArray = Ac55Frame.buildCmd(Ac55Command.WIFI_OTA.cmd, 0x31)

/**
 * The level is clamped before masking, so 150 is sent as 100 (0x64) and -3 is sent as 0.
 */
fun buildSetLedBrightness(level: Int): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.LED_BRIGHTNESS.cmd, level.coerceIn(0, 100))

fun buildSetMicrophone(on: Boolean): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.MICROPHONE.cmd, if (on) 1 else 0)

fun buildSetWearDetect(on: Boolean): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.WEAR_DETECT.cmd, if (on) 1 else 0)

/**
 * Out-of-range requests are clamped to 5..300 seconds rather than rejected. Two parameter bytes,
 * big-endian like LEN, since 300 does not fit one: 300 -> 01 2C.
 */
fun buildSetRecordDuration(seconds: Int): ByteArray =
    seconds.coerceIn(5, 300).let { Ac55Frame.build(Ac55Command.RECORD_DURATION.cmd, byteArrayOf((it shr 8).toByte(), it.toByte())) }

fun buildBlePhotoThumbCount(): ByteArray = Ac55Frame.buildCmd(Ac55Command.BLE_PHOTO_END.cmd, 0x51)

fun buildBlePhotoReq(type: Int = 0): ByteArray = Ac55Frame.buildCmd(Ac55Command.BLE_PHOTO_REQ.cmd, type)

fun buildBlePhotoData(type: Int = 0): ByteArray = Ac55Frame.buildCmd(Ac55Command.BLE_PHOTO_DATA.cmd, type)

/**
 * An empty parameter gives LEN 2 and a checksum equal to the command, so the frame is AB 55 00 40
 * 40 preceded by 00 02.
 */
fun buildBlePhotoEnd(): ByteArray = Ac55Frame.build(Ac55Command.BLE_PHOTO_END.cmd, ByteArray(0))

/**
 * 时间同步帧：Param = 年(2) + 月 + 日 + 时 + 分 + 秒
 */
fun buildSetTime(epochSecond: Long, tz: TimeZone = TimeZone.getDefault()): ByteArray {
    // The fields are read in tz, so the device receives that zone's wall-clock time rather than
    // UTC.
    val cal = Calendar.getInstance(tz)
    cal.timeInMillis = epochSecond * 1000L
    val year = cal.get(Calendar.YEAR)
    // Calendar.MONTH is zero-based, hence the +1. The year goes out high byte first, matching the
    // LEN byte order.
    val payload = byteArrayOf(
        ((year shr 8) and 0xFF).toByte(),
        (year and 0xFF).toByte(),
        ((cal.get(Calendar.MONTH) + 1) and 0xFF).toByte(),
        (cal.get(Calendar.DAY_OF_MONTH) and 0xFF).toByte(),
        (cal.get(Calendar.HOUR_OF_DAY) and 0xFF).toByte(),
        (cal.get(Calendar.MINUTE) and 0xFF).toByte(),
        (cal.get(Calendar.SECOND) and 0xFF).toByte()
    )
    // The 13 bytes are the 4-byte header, the cmd byte, the 7 time bytes and the checksum. This is
    // the same layout Ac55Frame.build would produce for this payload.
    val frame = ByteArray(13)
    frame[0] = Ac55Frame.SOP1_SEND
    frame[1] = Ac55Frame.SOP2
    frame[2] = 0
    frame[3] = 9 // cmd + 7 字节时间 + checksum
    frame[4] = Ac55Command.SET_TIME.cmd.toByte()
    payload.copyInto(frame, 5, 0, 7)
    frame[12] = Ac55Frame.checksum(Ac55Command.SET_TIME.cmd, payload).toByte()
    return frame
}

/** 电量：前两字节各取低 4 位组成十位/个位，第三字节 1=充电中 */
fun decodeBattery(payload: ByteArray): BatteryInfo {
    // A payload under two bytes yields level -1 and not charging, instead of throwing.
    if (payload.size < 2) {
        return BatteryInfo(-1, false)
    }
    // Only the low nibbles count, so bytes 0x37 0x35 read as 75. Nothing caps the result, which
    // can reach 165.
    val tens = payload[0].toInt() and 0x0F
    val ones = payload[1].toInt() and 0x0F
    // A missing third byte means not charging, and only the exact value 1 means charging.
    val charging = payload.size >= 3 && payload[2].toInt() == 1
    return BatteryInfo(tens * 10 + ones, charging)
}

/** 热点名：去除空白和引号，空则返回 null */
fun decodeWifiSsid(payload: ByteArray): String? {
    if (payload.isEmpty()) return null
    // Outer whitespace is trimmed before the quotes, so whitespace inside the quotes survives. For
    // example, `" AP "` becomes ` AP `.
    val ssid = String(payload, Charsets.UTF_8).trim().trim('"')
    return if (ssid.isNotEmpty()) ssid else null
}

fun decodeFileCount(payload: ByteArray): Int {
    // The first byte is read unsigned (0..255). Later bytes are ignored, and an empty payload
    // counts as 0.
    return if (payload.isNotEmpty()) payload[0].toInt() and 0xFF else 0
}
