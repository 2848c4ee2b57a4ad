/*
 * Holds the per-unit quantities and image id of one dental product, filled from a JSON object or
 * restored from an Android Parcel. Each source starts from setInit's defaults (empty imgId, all
 * counts 0), so keys that are absent stay at those values. writeToParcel and readFromParcel must
 * handle the fields in the same order, because a Parcel is read back positionally.
 * CF_getUseUnitName turns the counts into the list of unit names that are in use.
 */
package info.plus.dental.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Name : Data_DentalOption
 * Description : json데이터 중 상품별 정보를 담도록 하는 클래스
 */
public class Data_DentalOption implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel, including as elements of the group's
     * parcelable array.
     */
    public static final Creator<Data_DentalOption> CREATOR
            = new Creator<Data_DentalOption>(){

        @Override
        public Data_DentalOption createFromParcel(Parcel source) {
            return new Data_DentalOption(source);
        }

        @Override
        public Data_DentalOption[] newArray(int size) {
            return new Data_DentalOption[size];
        }
    };

    // json 키 "a" ~ "g" 에 대응하는 단위별 수량
    private int denture;
    private int implant;
    private int pontic;
    private int ceramic;
    private int gold;
    private int coping;
    private int attachment;

    private String imgId;

    /***************************************************
         *
         * 클래스 초기화
         *
         ****************************************************/
    public Data_DentalOption() {
        setInit();
    }

    /**
     * setInit runs first, but readFromParcel then overwrites every field, so the parcel must hold
     * exactly what writeToParcel wrote.
     */
    public Data_DentalOption(Parcel p_parcel) {
        setInit();
        readFromParcel(p_parcel);
    }

    /***************************************************
         *
         * 변수 초기화 메소드
         *
         ****************************************************/
    private void setInit() {
        imgId = "";

        denture = 0;
        implant = 0;
        pontic = 0;
        ceramic = 0;
        gold = 0;
        coping = 0;
        attachment = 0;
    }

    public void CF_clearData() {
        setInit();
    }

    /**
     * Clearing first means a reused instance never keeps counts from an earlier object. A value
     * that getInt or getString cannot convert throws JSONException, and fields assigned before it
     * keep their new values.
     */
    public void CF_setData(JSONObject p_jsonObject) throws JSONException {
        CF_clearData();

        if(p_jsonObject.has("imgId"))			imgId = p_jsonObject.getString("imgId");
        if(p_jsonObject.has("a"))				denture    = p_jsonObject.getInt("a");
        if(p_jsonObject.has("b"))				implant    = p_jsonObject.getInt("b");
        if(p_jsonObject.has("c"))				pontic    = p_jsonObject.getInt("c");
        if(p_jsonObject.has("d"))				ceramic    = p_jsonObject.getInt("d");
        if(p_jsonObject.has("e"))				gold = p_jsonObject.getInt("e");
        if(p_jsonObject.has("f"))				coping = p_jsonObject.getInt("f");
        if(p_jsonObject.has("g"))				attachment = p_jsonObject.getInt("g");

    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /***************************************************
         *
         * 변수 반환 메소드
         *
         ****************************************************/

    public String CF_getImgId() {
        return imgId;
    }

    /**
     * CF_getA through CF_getG return the counts read from keys "a" through "g" in the same letter
     * order.
     */
    public int CF_getA() {
        return denture;
    }

    public int CF_getB() {
        return implant;
    }

    public int CF_getC() {
        return pontic;
    }
    public int CF_getD() {
        return ceramic;
    }
    public int CF_getE() {
        return gold;
    }
    public int CF_getF() {
        return coping;
    }
    public int CF_getG() {
        return attachment;
    }

    // 수량이 0보다 큰 단위의 이름 목록을 반환
    public ArrayList<String> CF_getUseUnitName(){
        // Names are added in a fixed order, and zero or negative counts are skipped; for example
        // denture=2, gold=1 and the rest 0 give ["denture", "gold"], and all zeros give an empty
        // list.
        ArrayList<String> tmp_arrName = new ArrayList<String>();
        if(denture > 0){
            tmp_arrName.add("denture");
        }
        if(implant > 0){
            tmp_arrName.add("implant");
        }
        if(pontic > 0){
            tmp_arrName.add("pontic");
        }
        if(ceramic > 0){
            tmp_arrName.add("ceramic");
        }
        if(gold > 0){
            tmp_arrName.add("gold");
        }
        if(coping > 0){
            tmp_arrName.add("coping");
        }
        if(attachment > 0){
            tmp_arrName.add("attachment");
        }

        return tmp_arrName;
    }

    @Override
    public void writeToParcel(Parcel p_parcel, int p_flags) {
        // This order (imgId, then the seven counts from denture to attachment) is the wire format
        // that readFromParcel mirrors.
        p_parcel.writeString(imgId);

        p_parcel.writeInt(denture);
        p_parcel.writeInt(implant);
        p_parcel.writeInt(pontic);
        p_parcel.writeInt(ceramic);
        p_parcel.writeInt(gold);
        p_parcel.writeInt(coping);
        p_parcel.writeInt(attachment);
    }

    public void readFromParcel(Parcel p_parcel) {
        imgId = p_parcel.readString();

        denture = p_parcel.readInt();
        implant = p_parcel.readInt();
        pontic = p_parcel.readInt();
        ceramic = p_parcel.readInt();
        gold = p_parcel.readInt();
        coping = p_parcel.readInt();
        attachment = p_parcel.readInt();
    }
}
