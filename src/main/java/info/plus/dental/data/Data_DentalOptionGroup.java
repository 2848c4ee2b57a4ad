/*
 * Holds one product group parsed from JSON: image ids, a remain count, base and thumbnail paths,
 * and an array of Data_DentalOption entries parsed from its "option" array. It can travel through
 * an Android Parcel, writing the scalars and then the option array, and reading them back in the
 * same order. Index accessors guard the array bounds, so out-of-range lookups yield an empty
 * string or an empty option instead of throwing.
 */
package info.plus.dental.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***************************************************
 *
 * 치과상품 리스트를 담는 객체
 *
 ****************************************************/
public class Data_DentalOptionGroup implements Parcelable {

    public static final Creator<Data_DentalOptionGroup> CREATOR
            = new Creator<Data_DentalOptionGroup>() {

        @Override
        public Data_DentalOptionGroup createFromParcel(Parcel p_parcel) {
            return new Data_DentalOptionGroup(p_parcel);
        }

        @Override
        public Data_DentalOptionGroup[] newArray(int size) {
            return new Data_DentalOptionGroup[size];
        }
    };

    /**
     * Never null after setInit; an empty array when no "option" key was seen.
     */
    private Data_DentalOption[] dentalOption;
    private String imgId;
    private String prefixImgId;
    private int remain;
    private String basePath;
    private String thumbPath;

    public Data_DentalOptionGroup() {
        setInit();
    }

    /**
     * readFromParcel replaces every field set by setInit, including the option array.
     */
    public Data_DentalOptionGroup(Parcel p_parcel) {
        setInit();
        readFromParcel(p_parcel);
    }

    /***************************************************
         *
         * 변수 초기화
         *
         ****************************************************/
    private void setInit() {
        imgId = "";
        prefixImgId = "";
        remain = 0;
        basePath = "";
        thumbPath = "";

        // A zero-length array rather than null lets CF_getOptionCount and the bounds checks work
        // before any data is set.
        dentalOption = new Data_DentalOption[0];
    }

    /***************************************************
         *
         * 변수 반환 메소드
         *
         ****************************************************/

    public String CF_getImgId() {
        return imgId;
    }

    public String CF_getPrefixImgId() {

        return prefixImgId;
    }

    public int CF_getRemain() {

        return remain;
    }

    public String CF_getBasePath() {

        return basePath;
    }

    public String CF_getThumbPath() {

        return thumbPath;
    }

    public int CF_getOptionCount() {

        return dentalOption.length;
    }

    /**
     * Returns "" for a negative index or one at or past the array length.
     */
    public String CF_getOptionImgId(int p_index) {
        if( (p_index >= 0) && (p_index < dentalOption.length) ){
            return dentalOption[p_index].CF_getImgId();
        }else{
            return "";
        }
    }

    /**
     * An out-of-range index returns a new option with all counts 0 and an empty imgId. An in-range
     * index returns the stored instance itself, so changes made to it show up in this group.
     */
    public Data_DentalOption CF_getDentalOption(int p_index) {
        Data_DentalOption tmp_data = new Data_DentalOption();

        if( (p_index >= 0) && (p_index < dentalOption.length) ){
            tmp_data = dentalOption[p_index];
        }

        return tmp_data;
    }


    /***************************************************
         *
         * 데이터 유무
         *
         ****************************************************/
    public boolean CF_flagHasData() {
        // True when any one of imgId, basePath or thumbPath is non-empty; remain, prefixImgId and
        // the options are not consulted.
        return (!imgId.equals(""))
                || !(basePath.equals(""))
                || !(thumbPath.equals(""));
    }

    /***************************************************
         *
         * 데이터 초기화
         *
         ****************************************************/
    public void CF_clearData() {
        setInit();
    }

    /***************************************************
         *
         * json데이터 설정
         *
         ****************************************************/
    public void CF_setData(JSONObject p_jsonObject) throws JSONException {
        // Starts from defaults, so a missing "option" key leaves zero options rather than those of
        // an earlier call.
        CF_clearData();

        if(p_jsonObject.has("imgId"))				imgId = p_jsonObject.getString("imgId");
        if(p_jsonObject.has("prefixImgId"))			prefixImgId = p_jsonObject.getString("prefixImgId");
        if(p_jsonObject.has("remain"))				remain = p_jsonObject.getInt("remain");
        if(p_jsonObject.has("basePath"))			basePath = p_jsonObject.getString("basePath");
        if(p_jsonObject.has("thumbPath"))			thumbPath = p_jsonObject.getString("thumbPath");

        if(p_jsonObject.has("option")) {
            JSONArray tmp_option = p_jsonObject.getJSONArray("option");

            // The array is sized to the JSON array before filling, and each element goes through
            // Data_DentalOption.CF_setData, which also resets missing keys to 0.
            dentalOption = new Data_DentalOption[tmp_option.length()];

            for(int i=0;i<tmp_option.length();i++) {
                JSONObject tmp_jsonData = tmp_option.getJSONObject(i);

                Data_DentalOption tmp_dataDentalOption = new Data_DentalOption();
                tmp_dataDentalOption.CF_setData(tmp_jsonData);

                dentalOption[i] = tmp_dataDentalOption;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p_parcel, int p_flags) {
        // remain is written first here, unlike in Data_DentalOption; readFromParcel must keep this
        // exact order.
        p_parcel.writeInt(remain);
        p_parcel.writeString(imgId);
        p_parcel.writeString(prefixImgId);
        p_parcel.writeString(basePath);
        p_parcel.writeString(thumbPath);
        p_parcel.writeParcelableArray(dentalOption, 0);
    }

    public void readFromParcel(Parcel p_parcel) {
        remain       		= p_parcel.readInt();
        imgId       		= p_parcel.readString();
        prefixImgId       	= p_parcel.readString();
        basePath        	= p_parcel.readString();
        thumbPath        	= p_parcel.readString();

        // The class loader lets the Parcel instantiate the Data_DentalOption elements written by
        // writeParcelableArray.
        Parcelable[] tmp_parcelables = p_parcel.readParcelableArray(Data_DentalOption.class.getClassLoader());
        // readParcelableArray returns a Parcelable[] that cannot be cast to Data_DentalOption[] as
        // a whole, so each element is cast and copied one by one.
        dentalOption 		= new Data_DentalOption[tmp_parcelables.length];

        for(int i=0;i<tmp_parcelables.length;i++) {
            dentalOption[i] = (Data_DentalOption) tmp_parcelables[i];
        }
    }
}
