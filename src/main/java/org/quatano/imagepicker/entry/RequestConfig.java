/*
 * Holds the options for an image-picker request and carries them between components as a
 * Parcelable. writeToParcel writes every field in a fixed order and the Parcel constructor reads
 * them back in that same order, with booleans sent as single bytes where any non-zero value reads
 * as true. CREATOR is what the platform calls to rebuild instances and arrays. The no-argument
 * constructor repeats the field defaults and leaves selectedPaths null, columnCount zero and the
 * last three flags false.
 */
package org.quatano.imagepicker.entry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 图片选择的请求配置实体，用于配置选择模式、是否显示相机、数量等参数
 */
public class RequestConfig implements Parcelable {
    // 是否多选，默认false
    public boolean multiSelect = false;
    // 是否显示相机，默认true
    public boolean showCamera = true;
    // 是否启用裁剪，默认false
    public boolean enableCrop = false;
    // 是否启用压缩，默认false
    public boolean enableCompress = false;
    // 是否显示预览，默认true
    public boolean showPreview = true;
    // 最大图片数量，默认1
    public int maxCount = 1;
    // 选择模式，默认0
    public int selectMode = 0;
    // 已选择的图片路径列表，无默认
    public ArrayList<String> selectedPaths;
    // 裁剪比例，默认1.0
    public float aspectRatio = 1f;
    /**
     * Unlike the fields above these four get no explicit default, so a new config starts with 0
     * and false.
     */
    public int columnCount;          // 列数
    public boolean previewEnabled;   // 是否允许预览
    public boolean rotateEnabled;    // 是否开启旋转
    public boolean keepOriginal;     // 是否保留原图

    // 系统要求的Parcelable创建器，用于Parcel数据的创建
    public static final Creator<RequestConfig> CREATOR = new Creator<RequestConfig>() {
        // 从Parcel创建实体实例
        @Override
        public RequestConfig createFromParcel(Parcel source) {
            return new RequestConfig(source);
        }

        // 创建指定数量的实体数组（Parcel序列化要求）
        @Override
        public RequestConfig[] newArray(int size) {
            return new RequestConfig[size];
        }
    };

    // 无参构造方法，初始化默认值
    public RequestConfig() {
        multiSelect = false;
        showCamera = true;
        enableCrop = false;
        enableCompress = false;
        showPreview = true; // 默认开启预览
        maxCount = 1;
        selectMode = 0;
        aspectRatio = 1f;

    }

    // Parcelable要求的方法，描述内容种类（默认返回0）
    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelable要求的方法，将实体数据写入Parcel
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // 布尔值转为byte写入（1代表true，0代表false）
        dest.writeByte((byte) (multiSelect ? 1 : 0));
        dest.writeByte((byte) (showCamera ? 1 : 0));
        dest.writeByte((byte) (enableCrop ? 1 : 0));
        dest.writeByte((byte) (enableCompress ? 1 : 0));
        dest.writeByte((byte) (showPreview ? 1 : 0)); // 写入预览状态
        dest.writeInt(maxCount);
        // writeStringList accepts null, and createStringArrayList then returns null, so an unset
        // selectedPaths comes back as null rather than an empty list.
        dest.writeStringList(selectedPaths); // 写入字符串列表
        dest.writeInt(selectMode);
        dest.writeFloat(aspectRatio);
        dest.writeInt(columnCount);          // 写入列数
        dest.writeByte((byte) (previewEnabled ? 1 : 0));  // 布尔值转byte
        dest.writeByte((byte) (rotateEnabled ? 1 : 0));   // 布尔值转byte
        dest.writeByte((byte) (keepOriginal ? 1 : 0));    // 布尔值转byte
    }

    // 通过Parcel构造实体实例
    public RequestConfig(Parcel in) {
        // 从Parcel读取数据，顺序必须与writeToParcel一致
        multiSelect = in.readByte() != 0;
        showCamera = in.readByte() != 0;
        enableCrop = in.readByte() != 0;
        enableCompress = in.readByte() != 0;
        showPreview = in.readByte() != 0; // 读取预览状态
        maxCount = in.readInt();
        selectedPaths = in.createStringArrayList(); // 从Parcel读取字符串列表并生成ArrayList
        selectMode = in.readInt();
        aspectRatio = in.readFloat();

        // These four were written last, so they are read last; moving any of these reads earlier
        // would assign them bytes that belong to other fields.
        columnCount = in.readInt();
        previewEnabled = in.readByte() != 0;
        rotateEnabled = in.readByte() != 0;
        keepOriginal = in.readByte() != 0;


    }
}
