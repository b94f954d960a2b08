/*
 * Collects one snapshot of aircraft telemetry and status flags, filled through setters and emitted
 * in two ways: toString builds one comma-separated line and, through the Gson annotations, the
 * exposed fields serialize as JSON under Chinese keys. Most setters store the value unchanged;
 * setArmed, setCurrOver(int) and setLowBat turn codes into text labels, and setElseStatu appends
 * rather than replaces. Fields not yet set keep their initializers, mostly 0, -1 or preset text,
 * and those defaults appear in both outputs. As a Serializable class, all its non-transient
 * fields, including the two without @Expose, take part in Java serialization.
 */
package com.lanvaria.gpskai.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugInfo implements Serializable {
    /**
     * 日期
     */
    @SerializedName(value = "日期", alternate = "Date")
    @Expose
    private String d01_Date = "0";
    /**
     * 经度
     */
    @SerializedName("飞机经度")
    @Expose
    private double d02_Longitude = 0;
    /**
     * 纬度
     */
    @SerializedName("飞机纬度")
    @Expose
    private double d03_Latitude = 0;
    /**
     * 水平速度
     */
    @SerializedName("水平速度(m/s)")
    @Expose
    private double d04_HorizontalSpeed = 0;
    /**
     * 垂直速度
     */
    @SerializedName("垂直速度(m/s)")
    @Expose
    private double d05_VerticalVSpeed = 0;
    /**
     * 高度
     */
    @SerializedName("飞机高度(m)")
    @Expose
    private double d06_Height = 0;
    /**
     * 距离
     */
    @SerializedName("飞机距离(m)")
    @Expose
    private double d07_Distance = 0;
    /**
     * 卫星数
     */
    @SerializedName("卫星数")
    @Expose
    private int d08_SatellitesNum = 0;
    /**
     * 飞机电压
     */
    @SerializedName("飞机电压(V)")
    @Expose
    private double d09_BatVal = 0;
    /**
     * 电池电量
     */
    @SerializedName("飞机电量(%)")
    @Expose
    private int d10_BatValPer = 0;
    /**
     * 定位模式
     */
    @SerializedName("定点模式")
    @Expose
    private String d11_GpsMode = "光流定点";
    /**
     * 飞行模式
     */
    @SerializedName("飞行模式")
    @Expose
    private String d12_FlyMode = "手动操作";
    /**
     * 偏航角
     */
    @SerializedName("偏航角(度)")
    @Expose
    private double d13_Yaw = 0;
    /**
     * 横滚角
     */
    @SerializedName("横滚角(度)")
    @Expose
    private double d14_Roll = 0;
    /**
     * 俯仰角
     */
    @SerializedName("俯仰角(度)")
    @Expose
    private double d15_Pitch = 0;
    /**
     * 地磁环境干扰量
     */
    @SerializedName("地磁环境干扰量")
    @Expose
    private int d16_MagInterference = 0;
    /**
     * 加速度计校准
     */
    @SerializedName("加速度计校准")
    @Expose
    private String d17_InsCalib = "1(校准结束）";
    /**
     * 地磁水平校准
     */
    @SerializedName("地磁水平校准")
    @Expose
    private String d18_MagXYCalib = "1(校准结束）";
    /**
     * 地磁垂直校准
     */
    @SerializedName("地磁垂直校准")
    @Expose
    private String d19_MagZCalib = "1(校准结束）";
    /**
     * 低电压报警
     */
    @SerializedName("低电报警")
    @Expose
    private String d20_LowBat = "0(正常）";
    /**
     * 堵转报警
     */
    @SerializedName("堵转报警")
    @Expose
    private String d21_CurrOver = "0(正常）";
    /**
     * 锁定状态
     */
    @SerializedName("锁定状态态")
    @Expose
    private String d22_Armed = "0(上锁）";
    /**
     * 返航状态
     */
    @SerializedName("返航状态")
    @Expose
    private String d23_GoHomeStatu = "0(无）";
    /**
     * 起飞状态
     */
    @SerializedName("起飞状态")
    @Expose
    private int d24_Takeoff = -1;
    /**
     * 降落状态
     */
    @SerializedName("降落状态")
    @Expose
    private int d25_AutoLand = -1;
    /**
     * 降落完成状态
     */
    @SerializedName("降落完成状态")
    @Expose
    private int d26_LandFinish = -1;
    /**
     * GPS定位状态
     */
    @SerializedName("GPS定位状态")
    @Expose
    private int d27_GpsFine;
    /**
     * GPS定位质量
     */
    @SerializedName("GPS质量")
    @Expose
    private int d28_GpsQuality = -1;
    /**
     * 陀螺仪状态
     */
    @SerializedName("陀螺仪状态(1为正常)")
    @Expose
    private int d29_InsInitOk = -1;
    /**
     * 气压计状态
     */
    @SerializedName("气压计状态(1为正常)")
    @Expose
    private int d30_BaroInitOk = -1;
    /**
     * 罗盘状态
     */
    @SerializedName("罗盘状态(1为正常)")
    @Expose
    private int d31_MagInitOk = -1;
    /**
     * GPS状态
     */
    @SerializedName("GPS状态(1为正常)")
    @Expose
    private int d32_GpsInitOk = -1;
    /**
     * 光流状态
     */
    @SerializedName("光流状态(1为正常)")
    @Expose
    private int d33_FlowInitOk = -1;

    /**
     * IMU状态
     */
    @SerializedName("IMU状态(0为正常)")
    @Expose
    private int d34_IMUAccFlag = -1;
    /**
     * 地磁状态
     */
    @SerializedName("地磁状态(0为正常)")
    @Expose
    private int d35_MagErr = -1;

    /**
     * Rc状态
     */
    @SerializedName("Rc状态")
    @Expose
    private int d36_RcErr = -1;
    /**
     * Rc电量
     */
    @SerializedName("Rc电量")
    @Expose
    private int d37_RcVol = -1;
    /**
     * 控制挡位
     */
    @SerializedName("控制档位")
    @Expose
    private int d38_RcSpeed = -1;
    /**
     * 距离标记位
     */
    @SerializedName("距离标记位")
    @Expose
    private int d39_UseLongDistance = -1;

    /**
     * 旋转状态
     */
    @SerializedName("旋转状态")
    @Expose
    private int d40_YawRotate = -1;

    /**
     * 限高状态
     */
    @SerializedName("高度限制状态")
    @Expose
    private int d41_HeightLimit = -1;

    /**
     * 距离限制状态
     */
    @SerializedName("距离限制状态")
    @Expose
    private int d42_DisanceLimit = -1;

    /**
     * 无头模式
     */
    @SerializedName("无头模式")
    @Expose
    private boolean d43_HeadnessMode;

    /**
     * 其他状态
     */
    @SerializedName("其他状态")
    @Expose
    private String d44_ElseStatu = "(无）";

    /**
     * 其他状态
     */
    private String d45_ElseStatu_ = "";


    private String dFileName = "FlightLog";

    /**
     * Returns the stored text, "0" until either setDate overload has run.
     */
    public String getDate() {
        return d01_Date;
    }

    public double getDistance() {
        return d07_Distance;
    }

    public String getFileName() {
        return dFileName;
    }

    public double getHeight() {
        return d06_Height;
    }

    public double getHorizontalSpeed() {
        return d04_HorizontalSpeed;
    }

    public double getLatitude() {
        return d03_Latitude;
    }

    public double getLongitude() {
        return d02_Longitude;
    }

    public int getSatellitesNum() {
        return d08_SatellitesNum;
    }

    public double getVerticalVSpeed() {
        return d05_VerticalVSpeed;
    }

    /**
     * Maps 0, 1 and 2 to the locked, unlocked and flying labels; any other code leaves the
     * previous text in place. The stored label has no numeric prefix, unlike the initial "0(上锁）".
     */
    public void setArmed(int value) {
        if (value == 0) {
            this.d22_Armed = "上锁";
        } else if (value == 1) {
            this.d22_Armed = "解锁";
        } else if (value == 2) {
            this.d22_Armed = "飞行";
        }
    }

    /**
     * Like most int setters here, stores the raw code; until called the field holds its initial
     * -1, which shows up unchanged in toString and JSON.
     */
    public void setAutoLand(int value) {
        this.d25_AutoLand = value;
    }

    public void setBaroInitOk(int value) {
        this.d30_BaroInitOk = value;
    }

    /**
     * Voltage as given; the JSON key labels it volts and setBatValPer the percentage, and neither
     * is range-checked.
     */
    public void setBatVal(double value) {
        this.d09_BatVal = value;
    }

    public void setBatValPer(int value) {
        this.d10_BatValPer = value;
    }

    /**
     * Only 0, 1 and 2 change the field: 0 stores the plain normal label, while 1 and 2 prefix the
     * code, so 2 gives "2=倾角保护". Other values keep the earlier text.
     */
    public void setCurrOver(int value) {
        if (value == 0) {
            this.d21_CurrOver = "正常";
        } else if (value == 1) {
            this.d21_CurrOver = value + "=堵转保护";
        } else if (value == 2) {
            this.d21_CurrOver = value + "=倾角保护";
        }

    }

    /**
     * Overload that stores any text verbatim, bypassing the code-to-label mapping above.
     */
    public void setCurrOver(String d21_CurrOver) {
        this.d21_CurrOver = d21_CurrOver;
    }

    /**
     * Stores the text as given; the Date overload at the end produces the formatted form.
     */
    public void setDate(String value) {
        this.d01_Date = value;
    }

    public void setDisanceLimit(int value) {
        this.d42_DisanceLimit = value;
    }

    public void setDistance(double value) {
        this.d07_Distance = value;
    }

    /**
     * Appends the text only when it differs from the last appended value, held in d45_ElseStatu_,
     * so a repeated message is added once. Calls with A, A, B, A leave "(无）ABA". Without a
     * separator pieces run together, and a null value throws NullPointerException at equals.
     */
    public void setElseStatu(String value) {
        if (!value.equals(d45_ElseStatu_)) {
            this.d44_ElseStatu += value;
            d45_ElseStatu_ = value;
        }
    }

    public void setFileName(String fileName) {
        this.dFileName = fileName;
    }

    public void setFlowInitOk(int value) {
        this.d33_FlowInitOk = value;
    }

    /**
     * Text replaces the preset mode label as given; no mapping is applied.
     */
    public void setFlyMode(String value) {
        this.d12_FlyMode = value;
    }

    public void setGoHomeStatu(String value) {
        this.d23_GoHomeStatu = value;
    }

    /**
     * d27_GpsFine has no initializer, so before this call it is 0 rather than the -1 most status
     * fields start with.
     */
    public void setGpsFine(int value) {
        this.d27_GpsFine = value;
    }

    public void setGpsInitOk(int value) {
        this.d32_GpsInitOk = value;
    }

    public void setGpsMode(String value) {
        this.d11_GpsMode = value;
    }

    public void setGpsQuality(int value) {
        this.d28_GpsQuality = value;
    }

    public void setHeadnessMode(boolean value) {
        this.d43_HeadnessMode = value;
    }

    public void setHeight(double value) {
        this.d06_Height = value;
    }

    public void setHeightLimit(int value) {
        this.d41_HeightLimit = value;
    }

    public void setHorizontalSpeed(double value) {
        this.d04_HorizontalSpeed = value;
    }

    public void setIMUAccFlag(int value) {
        this.d34_IMUAccFlag = value;
    }

    /**
     * Calibration text is stored verbatim, replacing the initial "1(校准结束）"; setMagXYCalib and
     * setMagZCalib work the same way.
     */
    public void setInsCalib(String value) {
        this.d17_InsCalib = value;
    }

    public void setInsInitOk(int value) {
        this.d29_InsInitOk = value;
    }

    public void setLandFinish(int value) {
        this.d26_LandFinish = value;
    }

    public void setLatitude(double value) {
        this.d03_Latitude = value;
    }

    public void setLongitude(double value) {
        this.d02_Longitude = value;
    }

    /**
     * Codes 0 to 3 change the field: 0 stores the plain normal label and 1 to 3 prefix the code,
     * so 3 gives "3=三次低电"; other codes keep the previous text.
     */
    public void setLowBat(int value) {
        if (value == 0) {
            this.d20_LowBat = "正常";
        } else if (value == 1) {
            this.d20_LowBat = value + "=一次低电";
        } else if (value == 2) {
            this.d20_LowBat = value + "=二次低电";
        } else if (value == 3) {
            this.d20_LowBat = value + "=三次低电";
        }

    }

    public void setMagErr(int value) {
        this.d35_MagErr = value;
    }

    public void setMagInitOk(int value) {
        this.d31_MagInitOk = value;
    }

    public void setMagInterference(int value) {
        this.d16_MagInterference = value;
    }

    public void setMagXYCalib(String value) {
        this.d18_MagXYCalib = value;
    }

    public void setMagZCalib(String value) {
        this.d19_MagZCalib = value;
    }

    public void setPitch(double value) {
        this.d15_Pitch = value;
    }

    public void setRcErr(int value) {
        this.d36_RcErr = value;
    }

    public void setRcSpeed(int value) {
        this.d38_RcSpeed = value;
    }

    public void setRcVol(int value) {
        this.d37_RcVol = value;
    }

    public void setRoll(double value) {
        this.d14_Roll = value;
    }

    public void setSatellitesNum(int value) {
        this.d08_SatellitesNum = value;
    }

    public void setTakeoff(int value) {
        this.d24_Takeoff = value;
    }

    public void setUseLongDistance(int value) {
        this.d39_UseLongDistance = value;
    }

    public void setVerticalVSpeed(double value) {
        this.d05_VerticalVSpeed = value;
    }

    public void setYaw(double value) {
        this.d13_Yaw = value;
    }

    public void setYawRotate(int value) {
        this.d40_YawRotate = value;
    }

    @Override
    public String toString() {
        // Joins d01 to d35 in declaration order with commas and ends with CRLF, giving one line
        // per snapshot with no header; d36 to d44 and the file name are left out. Doubles print
        // via Double.toString, so an untouched height appears as 0.0, and a comma inside any text
        // field would shift later columns.
        return d01_Date + "," + d02_Longitude + "," + d03_Latitude + "," + d04_HorizontalSpeed + "," + d05_VerticalVSpeed + "," + d06_Height + "," + d07_Distance + "," + d08_SatellitesNum + "," + d09_BatVal + "," + d10_BatValPer + "," + d11_GpsMode + "," + d12_FlyMode + "," + d13_Yaw + "," + d14_Roll + "," + d15_Pitch + "," + d16_MagInterference + "," + d17_InsCalib + "," + d18_MagXYCalib + "," + d19_MagZCalib + "," + d20_LowBat + "," + d21_CurrOver + "," + d22_Armed + "," + d23_GoHomeStatu + "," + d24_Takeoff + "," + d25_AutoLand + "," + d26_LandFinish + "," + d27_GpsFine + "," + d28_GpsQuality + "," + d29_InsInitOk + "," + d30_BaroInitOk + "," + d31_MagInitOk + "," + d32_GpsInitOk + "," + d33_FlowInitOk + "," + d34_IMUAccFlag + "," + d35_MagErr + "\r\n";
    }

    /**
     * Formats with a fresh SimpleDateFormat each call, so no formatter instance is shared between
     * threads; the pattern uses 24-hour time and the default time zone.
     */
    public void setDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        d01_Date = formatter.format(date);
    }
}
