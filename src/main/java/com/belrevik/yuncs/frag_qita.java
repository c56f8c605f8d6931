/*
 * Shows a set of tabbed web pages built from a compressed JSON list, and keeps the selected tab
 * supplied with data. addtab decodes the list, creates one frag_web per entry and attaches them to
 * a ViewPager and a TabLayout. Selecting a tab, and a timer every five seconds while the fragment
 * is resumed, broadcasts a "qitacmd" request carrying that tab's type. process decodes replies and
 * passes their "arg1" to the selected page when its type equals the reply's "cmd". Both entry
 * points expect Base64 text of gzip data holding gb2312 text.
 */
package com.belrevik.yuncs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_qita extends Fragment {
	private View v;
	private int pos;
	private ViewPager mvp;
	/**
	 * Static, so shared by all instances; holds the last "cmd" that process read.
	 */
	private static int scmd = -1;
	private static String jsstr = ""; 
	List<xk_info> xk_list;
	
	List<Fragment> list;
	ArrayList<String> title;	
	TabLayout mtab;
	public ViewPager mview;    
	/**
	 * Per-tab data: addtab fills idx, na (the title), ftype from the entry's "cmd", and ty.
	 */
	class xk_info{
		int idx;
		int cmd;
		int slp;
		int ftype;
		String na;
		String ty;
		String subjs;		
	}
	
	/**
	 * Bound to the main looper, so the polling runnable and its tab lookups run on the UI thread;
	 * static, so instances share it.
	 */
	private static Handler hd = new Handler(Looper.getMainLooper());
	private Runnable ru;

	static final String RECEIVER_ACTION = "yxs_receiver_save";

	public frag_qita(ViewPager v, int pos) {
		this.pos = pos;
		this.mvp = v;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup con, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.setfile, con, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onResume() {

		super.onResume();
		// A runnable from an earlier onResume that no onStop removed ends here.
		hd.removeCallbacks(ru);
		// 每 5 秒请求一次当前选中标签页的数据
		ru = new Runnable() {
			public void run() {
				// Reposting keeps the cycle going, also while no tabs exist yet. Only
				// removeCallbacks(ru) ends it.
				hd.postDelayed(this, 5000);
				if (mtab == null)
					return;
				// -1 when no tab is selected; showpage then hits an index error, which it
				// swallows.
				int pos = mtab.getSelectedTabPosition();
				showpage(pos);
			}
		};
		hd.postDelayed(ru, 5000);
	}
	@Override
	public void onStop() {
		super.onStop();
		// Stops the polling; the next onResume starts it again.
		hd.removeCallbacks(ru);
	}
	public void showint(String s) {

	}
	private void showpage(int pos) {
		String tmsg = "";

		try {
			// Any failure, such as no tab list yet or no activity, is caught, and nothing is sent.
			Intent intent = new Intent(frag_qita.RECEIVER_ACTION);			
			intent.putExtra("cmd", "qitacmd");
			// The type is sent wrapped in quotes: ftype 3 gives args "3" with the quote marks
			// included.
			tmsg = "\"" + xk_list.get(pos).ftype + "\"";
			intent.putExtra("args", tmsg);
			this.getActivity().sendBroadcast(intent);
		} catch (Exception e) {

		}
	}

	
	
	/**
	 * Payloads without a "cmd", or with a null one, are ignored. list and mtab come from addtab,
	 * so before addtab has run the loop fails, and the exception is caught and printed.
	 */
	public void process(String ct) {
		try {
			ct = gzdencode(ct);
			JSONObject json = new JSONObject(ct);
			if (json.isNull("cmd"))		{	
				return;
			}

			scmd = json.getInt("cmd");
			// 只把数据交给当前选中且类型匹配的页面
			for (int i = 0; i < list.size(); i++) {
				// A tab whose ftype matches but is not selected is skipped, so a later matching tab
				// that is selected still gets the data.
				if (scmd == xk_list.get(i).ftype){
					if (mtab.getSelectedTabPosition() != i)
						continue;
					Log.v("table_pos:" + mtab.getSelectedTabPosition() + "," + xk_list.get(i).ty + ",json:",  json.getString("arg1"));
					
					((frag_web) list.get(i)).addjs(json.getString("arg1"));				
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns and keeps the current tabs when the payload is empty, cannot be decoded, or has no
	 * "list". Each entry needs "na", "cmd" and "ty", and the tab order follows the array.
	 */
	public void addtab(String ct) throws UnsupportedEncodingException {
		if ( !ct.isEmpty())
			ct = gzdencode(ct);
		if ( ct.isEmpty() ) return;
		JSONObject json;
		try {
			json = new JSONObject(ct);
			if ( json.isNull("list") ) return;
			this.jsstr = ct;
			xk_list = new ArrayList<xk_info>(); 
			
			title = new ArrayList<String>();
			// Index i in list, title and xk_list describes the same tab, which showpage and
			// process rely on.
			list = new ArrayList<Fragment>();
			for (int i = 0; i < json.getJSONArray("list").length(); i++) {
				JSONObject obj = (JSONObject) json.getJSONArray("list").get(i);
				xk_info t = new xk_info();
				t.idx = i; 
				t.na = obj.getString("na"); 
				t.ftype = obj.getInt("cmd"); 
				t.ty    = obj.getString("ty");
				list.add(new frag_web(i));
				title.add(t.na);
				xk_list.add(t);  
			} 
		} catch (JSONException e) { 
			e.printStackTrace();
	    	} 
		// A first payload that is not JSON leaves no list to show.
		if (list == null) return;
		 
		// A child fragment manager, because the pages live inside this fragment.
		FragmentAdapter fa = new FragmentAdapter(getChildFragmentManager());
		mview = v.findViewById(R.id.sview);
		mtab = v.findViewById(R.id.stab);
		 
		mview.setAdapter(fa); 
		mtab.setupWithViewPager(mview); 
		 
		// Requests the first tab's data at once instead of waiting for the timer.
		showpage(0);
		mtab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					int pos = tab.getPosition();
					showpage(pos);
				}	
				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}			
			});
		
	}
	
	 
	
	
	/**
	 * Serves the page instances already built in list, titled from title, with the count taken
	 * from list.
	 */
	class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {  
			super(fm);  
		} 
		
		@Override 
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}  

		@Override 
		public CharSequence getPageTitle(int position) {
			return title.get(position);
		}  
	}
	public interface show_html {
		public void showhtml(String ct);
	}

	public show_html mCallback;

 
	/** Base64 解码后 gzip 解压，按 gb2312 转成字符串；失败返回空串 */
	public String gzdencode(String str) {
		try {
			byte[] gzipBytes = Base64.decode(str.getBytes("utf-8"), Base64.NO_WRAP);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayInputStream in = new ByteArrayInputStream(gzipBytes);
			GZIPInputStream ginzip = new GZIPInputStream(in);
			byte[] buffer = new byte[256];
			int count;
			// Copies until read returns -1, so the whole decompressed stream is collected before
			// it is turned into text.
			while ((count = ginzip.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
			}
			return new String(out.toByteArray(), "gb2312");
		} catch (Exception e) {
			return "";
		}
	}
}
