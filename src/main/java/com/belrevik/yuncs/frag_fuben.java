/*
 * Shows one settings group from a shared JSON string as a list of checkable entries, and
 * broadcasts the checked ones when the save button is pressed. onCreateView builds the view and
 * wires the button. setlist, run from onActivityCreated, picks the first element of the "sets"
 * array whose "ty" equals the constructor's type, turns its "selectpets" entries into rows and
 * pre-checks those listed in "petval". The adapter writes each check box change straight into its
 * row item, so getsave reads the current ticks from the same list the screen shows.
 */
package com.belrevik.yuncs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_fuben extends Fragment{
	/**本 frag对应的json字符串*/
    public static String js;
    /**
     * Action of the broadcast that carries the save string; the other two fragments use the same
     * value, so one receiver gets all of them.
     */
    public static final String RECEIVER_ACTION = "yxs_receiver_save";
    private int zone;
    private int fty;
    private List<litem> mdata;
	private myadapter myadap;
	public ListView lv;
	private CheckBox ck1;
	private Spinner sp1,sp2;
	private View vv;
	
	public json_config jc;
	
	public PopupWindow popupWindow=new PopupWindow();
	/**
	 * na1 is set from the matching set's "petna" in setlist and becomes the only key of the object
	 * getsave builds.
	 */
	private String na1 = "";
	private String na2 = "";
	private String na3 = "";
	private String na4 = "";
	private String na5 = "";

    
    /**
     * fty chooses which element of "sets" setlist turns into rows.
     */
    public frag_fuben(String js,int zone,int fty){
    	this.js = js;
    	this.zone   = zone;
    	this.fty    = fty;
    	Log.v("buyselljs:", js);
    }
    
    @Override
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // view_list_fuben must contain the list view lv and the button savebt, which are looked up
        // next.
        View v = inflater.inflate(R.layout.view_list_fuben, container, false);
        vv = v;
        
        lv = v.findViewById(R.id.lv);
        
        
        Button savebt = v.findViewById(R.id.savebt);
        savebt.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View view) {                                
            	
            	// Built at click time, so it reflects every check box toggled since the list was
            	// shown.
            	String tmsg = getsave();
            	Intent intent = new Intent(RECEIVER_ACTION);
            	intent.putExtra("save", tmsg);
            	getActivity().sendBroadcast(intent);
            	Toast.makeText(getActivity(),"保存设置",Toast.LENGTH_SHORT).show();	                 
            }            
        });
        return v;
    }
    
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);
          
          Log.v("produce:", "CALL setlist");
          
          // Runs here rather than in onCreateView because the adapter is created with
          // getActivity(), and lv has been set by now.
          setlist();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    /**
     * Walks mdata in order and appends, for each checked row, the part after the dash (or the
     * whole id) with a comma, then wraps the result as {"savelist":[{na1:list}]}. Example: row b-5
     * checked and row a-3 unchecked with petna "P" give "5,", cut to "5", and
     * {"savelist":[{"P":"5"}]}.
     */
    public String getsave(){    	
    	
        String tstr = "";
        for(int i=0;i<mdata.size();i++){
        	litem ti = mdata.get(i);
        	// An empty caption ends the walk, so rows after it are not saved.
        	if ( ti.getcap().isEmpty()){
        		break;
        	}
        	// 只保存勾选项；id 形如 "名称-编号" 时只取编号
        	if ( i==mdata.size()-1){
	        	if ( ti.getck() ){
	                // split("-") keeps only the part after the first dash, so "x-7-2" saves "7".
	                String[] sp = ti.getid().split("-");
	                if ( sp.length < 2) tstr += ti.getid();
	                else tstr += sp[1];	        		
	        	}
        	}else{
	        	if ( ti.getck() ){
	                String[] sp = ti.getid().split("-");
	                if ( sp.length < 2) tstr += ti.getid()+ ",";
	                else tstr += sp[1] + ",";
	        	}
        	}
        }
        // An unchecked last item leaves the comma of the checked one before it; it is cut here.
        if ( tstr.endsWith(",")) tstr = tstr.substring(0,tstr.length()-1);
        // na1 and the ids are inserted without JSON escaping, so they must not contain quotes or
        // backslashes.
        String tmsg = "{\""+na1+"\":\""+tstr+"\"}";                
        tmsg = "{\"savelist\":["+tmsg+"]}";
        
        return tmsg;
    }
    
    public void setlist(){
		// A new list on every call, so a second setlist replaces the rows instead of adding to
		// them; the adapter below is rebuilt to point at it.
		mdata = new ArrayList<litem>();
    	// With an empty js the list stays empty, for save.
    	if ( js.isEmpty()) return;
		
		JSONObject json;  
		try {
                Log.v("json:",""+js);
				json = new JSONObject(js);  
	            // Only the first set whose "ty" equals fty is used, because the break below ends
	            // the scan; if none matches, the list stays empty.
	            for (int i = 0; i < json.getJSONArray("sets").length(); i++){
	                JSONObject obj = (JSONObject) json.getJSONArray("sets").get(i);
	                if ( obj.getInt("ty") == fty ){
	                	na1 = obj.getString("petna");
	                	String savlist = obj.getString("selectpets");	                	
	                	String pet_val = obj.getString("petval");
	                	
	                	
	                	// Example: selectpets "a-3,b-5" with petval "5" gives b-5 (checked), then
	                	// a-3 (unchecked). An entry with a dash is compared by its second part, as
	                	// getsave saves it; one without is compared whole.
	                	String[] tsv = savlist.split(",");
	                	String[] tpv = pet_val.split(",");
	                	// 可选项逆序加入，编号出现在 petval 中的默认勾选
	    				for(int idx = tsv.length-1;idx >= 0;idx--){
	    					// Empty pieces, as from "a-1,,b-2", add no row.
	    					if ( tsv[idx].isEmpty() ) continue;
	    					String sid = "";
	    					if ( tsv[idx].split("-").length >= 2 ){
	    						sid = tsv[idx].split("-")[1];
	    					}else{
	    						sid = tsv[idx];
	    					}
	    					boolean isfind = false;
	    					for(int k=0;k<tpv.length;k++){
	    						if ( sid.equals(tpv[k]) ){
	    							isfind = true;
	    							break;
	    						}
	    					}
	    	            	// The whole entry text serves as both the id and the caption of the
	    	            	// row.
	    	            	mdata.add(new litem(tsv[idx], isfind));
	                	}
	                	break;	                	
	                }
	            }				
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		// Reached also after a JSONException, so rows parsed before the error are still shown.
		myadap = new myadapter(getActivity(), mdata);
        myadap.notifyDataSetChanged();    	   
        lv.setAdapter(myadap);    	
    }
    
    
    
    /**
     * Binds each litem to a pet_items row, with the caption in txt1 and the tick in ck1; rows are
     * recycled through the holder kept in the view's tag.
     */
    class myadapter extends BaseAdapter{  

        private LayoutInflater minflater;
        private List<litem> mdata;
        public myadapter(Context ct,List<litem> sd){
        	minflater = LayoutInflater.from(ct);
        	mdata = sd;
        }
        @Override
        public int getCount() {
            return mdata.size();
        }
        @Override
        public Object getItem(int position) {
            return mdata.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {            
            Viewitem vi = null;
            if(convertView == null){
                vi = new Viewitem();
                convertView = minflater.inflate(R.layout.pet_items, parent, false);
                vi.cap = convertView.findViewById(R.id.txt1);  
                vi.ck = convertView.findViewById(R.id.ck1);
                convertView.setTag(vi);
            }
            else
            {
                 vi = (Viewitem) convertView.getTag();
            }
            final litem item = mdata.get(position);            
            vi.cap.setText(item.getcap());            
            
            // 复用的行换了数据项时，重新绑定勾选监听
            if ( vi.ck.getTag() != item.getcap() ){
                vi.ck.setTag(item.getcap());
                vi.ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    	item.setck(isChecked);
                    }});
            }        
            // setChecked comes after the listener is bound, so the callback it may fire writes the
            // item's own value back to the same item.
            vi.ck.setChecked(item.getck());            
            return convertView;
        }     
        private class Viewitem{
        	TextView cap;
        	CheckBox ck;
        }
    }
    
    
    /**
     * One row: id and caption both come from the entry text, and ck is the tick that getsave
     * reads.
     */
    class litem{
    	private String id; 
    	private String cap;
    	private Boolean ck;
    	private String nub;
    	
    	public litem(){
    		
    	}; 
    	public litem(String a,boolean c) throws JSONException{
    		this.id = a;    			
    		this.cap = a; 
    		this.ck = c;
    	}
    	public void setcap(String cap){
    		this.cap = cap;
    	}  
    	public void setck(Boolean ck){
    		this.ck = ck;
    	}
    	public String getid(){
    		return this.id;
    	}
    	public String getcap(){
    		return this.cap;
    	}
    	public boolean getck(){
    		return this.ck;
    	}
    	
    }
}
