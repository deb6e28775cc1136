/*
 * Uploads a stored track, its POIs with photos, its segments and their points to a REST server
 * through the app's Volley queue, with a bearer token from preferences on every request. The
 * incremental path, started by startIncrementalExport, runs two chains side by side: one sends
 * POIs one at a time, the other sends segments and point batches. Each response listener queues
 * the next step and saves progress in SharedPreferences so a later run can resume. The batch
 * listeners post arrays instead and count replies. Results go to an ExportCallback, where 0 means
 * success and 1 means failure.
 */
package com.rallalix.gpstrk;

import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackExporter
{
	interface ExportCallback
	{
		/**
		 * err is 0 on success and 1 on any failure; e can be null even when err is 1, as when the
		 * local track is missing.
		 */
		void onResult(int err, Exception e);
	}
	
	/**
	 * Shared singleton that supplies prefs, database and the Volley requestQueue used by every
	 * method here.
	 */
	TrackManager app = TrackManager.getInstance();
	/**
	 * Target of every export result; set by startIncrementalExport and also used by the batch
	 * listeners and errorListener.
	 */
	ExportCallback listener;

	/**
	 * Copies of local POIs; in incremental mode the list starts at poiOffset, so list index i
	 * holds the POI with index poiOffset+i.
	 */
	ArrayList<Poi> pois = new ArrayList<Poi>();
	/**
	 * Copies of all local segments of the track; its order gives the segment idx sent to the
	 * server.
	 */
	ArrayList<Segment> segments = new ArrayList<Segment>();
	
	/**
	 * Batch mode: the number of POIs with non-empty photo bytes, counted in trackListener.
	 */
	int expectedPhotoCount;
	/**
	 * Batch mode: photo PUT replies received so far, compared with expectedPhotoCount.
	 */
	int photosDone;
	/**
	 * Batch mode: point-array replies received so far, one per segment, compared with
	 * segments.size().
	 */
	int pointsDone;
	
	/**
	 * Each completion check needs both flags, so whichever chain finishes second reports success.
	 */
	boolean poisDone;
	boolean segmentsDone;
	/**
	 * Position of pois.get(0) among all the track's POIs, used to turn serverPoiIdx into a list
	 * index.
	 */
	int poiOffset;
	
	String accessToken;
	String serverTrackId; // server-side _id.
	String serverSegmentId;	// server-side _id.
	/**
	 * The last POI index accepted by the server; -1 from preferences means none was accepted.
	 */
	int serverPoiIdx;
	int serverSegmentIdx;
	/**
	 * idx of the last point sent for the current segment; -1 means the segment has no points on
	 * the server yet.
	 */
	int serverSegmentPointIdx;
	
	void loadAccessToken()
	{
		// Defaults to null, so with no stored token the header becomes the literal "Bearer null".
		accessToken = app.prefs.getString("ServerAccessToken", null);
	}
	
	void loadSegments(final long trackId)
	{
		// The list is cleared first so that repeated loads do not add duplicates.
		segments.clear();
		app.database.forEachSegment(trackId, new TrackDatabase.SegmentVisitor()
		{
			@Override
			public boolean visit(Segment segment)
			{
				// Each segment is stored as a copy so that later database visits cannot change the
				// list.
				segments.add(segment.copy());
				return true;
			}
		});
	}

	void loadPois(final long trackId, int offset)
	{
		pois.clear();
		// The visitor returns true to keep visiting, so every POI from offset onward is added.
		app.database.forEachPoi(trackId, offset, new TrackDatabase.PoiVisitor()
		{
			@Override
			public boolean visit(Poi poi)
			{
				pois.add(poi.copy());
				return true;
			}
		});
	}
	
	
	
	// incremental mode

	void startIncrementalExport(final long trackId, ExportCallback callback)
	{
		// Starts or resumes an incremental export: it restores progress from preferences and then
		// sends the remaining POIs and points, or first creates the track on the server.
		TrackUtils.discardMessage(String.format("incrementalExportTrack trackId=%d", trackId));

		listener = callback;
		// Clears lists, counters and flags and reloads the token; the ids and indices it zeroes
		// are overwritten from preferences just below.
		resetState();
		
		serverTrackId = app.prefs.getString("CurrentServerTrackId", null);
		serverSegmentId = app.prefs.getString("CurrentServerSegmentId", null);
		serverPoiIdx = app.prefs.getInt("CurrentServerPOIIdx", -1);
		serverSegmentIdx = app.prefs.getInt("CurrentServerSegmentIdx", -1);
		serverSegmentPointIdx = app.prefs.getInt("CurrentServerSegmentPointIdx", -1);
		// Resume point for POIs: if the stored index is 4, loading starts at 5, so pois.get(0) is
		// POI 5; if it is -1, loading starts at 0.
		poiOffset = serverPoiIdx < 0 ? 0 : (serverPoiIdx+1);
		
		
		loadPois(trackId, poiOffset);
		loadSegments(trackId);
		
		// A stored server track id means an earlier run already created the track, so only the
		// remaining items are sent.
		if (serverTrackId!=null&&serverTrackId.length()>0)
		{
			// send rest of pois and segment points.
			sendNextPoi();
			// Both chains start at once; they share the listener and meet at the poisDone and
			// segmentsDone check.
			sendNextChunk();
		}
		else
		{
			final Track currentTrack = app.database.getTrack(trackId);
			if (currentTrack==null)
			{
				// error. no current track.
				callback.onResult(1, null);
				// Nothing is queued, so this callback is the only result of the call.
				return;
			}
			
			String postURL = TrackUtils.baseUrl() + "/tracks";
			JSONObject trackJson = currentTrack.toJson();
			
			// Creating the track answers in incrementalTrackListener, which saves the new id and
			// starts both chains.
			JsonObjectRequest request = new JsonObjectRequest(Method.POST, postURL, trackJson, incrementalTrackListener, errorListener)
			{
				public Map<String, String> getHeaders() 
				{  
					Map<String,String> params = new HashMap<String,String>();  
					params.put("Authorization","Bearer "+accessToken);  
					return params;
				}
			};
			
			TrackUtils.discardMessage(String.format("POST %s %s", postURL, trackJson.toString()));
			app.requestQueue.add(request);
		}
	}
	
	
	Response.Listener<JSONObject> incrementalTrackListener = new Response.Listener<JSONObject>()
	{
		@Override
		public void onResponse(JSONObject resultTrack)
		{
			TrackUtils.discardMessage(String.format("Exporter.incrementalTrackResponseListener resultTrack=%s", resultTrack));
			
			// This response means both POI and points/segments creation does not have server ID yet.
			try{
				// Without an _id the POI and segment URLs cannot be built, so the export stops
				// here with error 1.
				if (!resultTrack.has("_id"))
				{
					TrackUtils.logError("incrementalTrackResponseListener.onResponse does not have _id."+resultTrack.toString());
					listener.onResult(1, new Exception("resultTrack does not have '_id'."));
					return;
				}
				
				serverTrackId = resultTrack.getString("_id");
				
				SharedPreferences.Editor prefEdit = app.prefs.edit();
				prefEdit.putString("CurrentServerTrackId", serverTrackId);
				// commit writes synchronously, so the track id is stored before the first POI or
				// segment request is queued.
				prefEdit.commit();
				
				sendNextPoi();
				sendNextChunk();
			} catch (JSONException je) {
				listener.onResult(1, je);
			}
		}
	};
	
	

	/**
	 * Advances serverPoiIdx to the next POI and posts it, or marks POIs done when none remain;
	 * incrementalPoiListener continues the chain.
	 */
	void sendNextPoi()
	{
		try {
			// -1 means nothing was sent, so the first POI is index 0; otherwise the index moves
			// past the last accepted POI.
			if (serverPoiIdx<0) serverPoiIdx = 0;
			else serverPoiIdx++;
			
			// Example: with poiOffset 5 and three loaded POIs (5, 6 and 7), reaching index 8 gives
			// 5+3<=8, so the POI chain is finished.
			if (poiOffset+pois.size()<=serverPoiIdx)
			{
				poisDone = true;
				if (poisDone&&segmentsDone)
					listener.onResult(0, null);
				return;
			}
			
			// Subtracting poiOffset maps the track-wide index back to the list; with offset 5,
			// index 6 is pois.get(1).
			final Poi poi = pois.get(serverPoiIdx-poiOffset);
			String postURL = TrackUtils.baseUrl() + "/tracks/"+serverTrackId+"/pois";
		
			JSONObject jsonObj = poi.toJson();
			// idx carries the POI's track-wide position, not its position in this partial list.
			jsonObj.put("idx", serverPoiIdx);
			
			JsonObjectRequest request = new JsonObjectRequest(Method.POST, postURL, jsonObj, incrementalPoiListener, errorListener)
			{
				public Map<String, String> getHeaders() 
				{  
					Map<String,String> params = new HashMap<String,String>();  
					params.put("Authorization","Bearer "+accessToken);
					return params;
				}
			};
			app.requestQueue.add(request);
		} catch (JSONException je) {
			listener.onResult(1, je);
		}
	}
	
	
	/**
	 * Saves the point index only after the server has accepted the batch; sendNextChunk had
	 * already advanced it when building the request.
	 */
	Response.Listener<JSONArray> incrementalPointsListener = new Response.Listener<JSONArray>()
	{
		@Override
		public void onResponse(JSONArray jarray)
		{
			TrackUtils.discardMessage(String.format("Exporter.incrementalPointsResponseListener %s", jarray));
			
			// update serverSegmentPointIdx;
			SharedPreferences.Editor prefEdit = app.prefs.edit();
			prefEdit.putInt("CurrentServerSegmentPointIdx", serverSegmentPointIdx);
			prefEdit.commit();
			
			// Asks for points after the saved index, which can be a new batch, the next segment,
			// or the end of the chain.
			sendNextChunk();
		}
	};
	
	
	Response.Listener<JSONObject> incrementalPoiListener = new Response.Listener<JSONObject>()
	{
		@Override
		public void onResponse(final JSONObject resultPoi)
		{
			try {
				TrackUtils.discardMessage(String.format("incrementalPOIResponseListener pois.size=%d serverPoiIdx=%d poiOffset=%d", pois.size(), serverPoiIdx, poiOffset));
				// serverPoiIdx still names the POI just posted, because sendNextPoi advances it
				// only on the next call.
				final Poi poi = pois.get(serverPoiIdx-poiOffset);
				
				// A POI without photo bytes is complete once posted, so progress is saved and the
				// chain goes on at once.
				if (poi.photo==null||poi.photo.length<=0)
				{
	        		SharedPreferences.Editor prefEdit = app.prefs.edit();
	        		prefEdit.putInt("CurrentServerPOIIdx", serverPoiIdx);
	        		prefEdit.commit();
	        		
					sendNextPoi();
					return;
				}
				
				final byte[] scaledJpegBytes;
				if ("gpstrkmini".equals("gpstrkmini"))
				{
					scaledJpegBytes = poi.photo;
				}
				else
				{
					// Downscale photo data.
					scaledJpegBytes = TrackUtils.scaleJpegBytes(poi.photo, 480, 480);
				}
				
				// The photo is attached to the POI the server just created, identified by the _id
				// in its reply.
				String url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId+"/pois/"+resultPoi.get("_id")+"/photo";
				// The body override sends the raw bytes as an octet-stream instead of JSON; the
				// null JSON argument only fills the constructor.
				JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, null, incrementalPoiPhotoListener, errorListener)
				{
					@Override
					public byte[] getBody() 
					{
						return scaledJpegBytes;
					}
					
					@Override 
					public Map<String,String> getHeaders() 
					{
						Map<String,String> params = new HashMap<String,String>();
						params.put("Authorization","Bearer "+accessToken);
						return params;
					}
					
					@Override 
					public String getBodyContentType() 
				    {  
				        return "application/octet-stream";  
				    } 
				};
				app.requestQueue.add(request);
			} catch (JSONException je) {
				listener.onResult(1, je);
			}
		}
	};
	
	
	/**
	 * Batch mode: pairs reply entry i with local segment i, so this relies on the reply listing
	 * segments in request order, and posts all points of each segment in one array.
	 */
	Response.Listener<JSONArray> segmentsListener = new Response.Listener<JSONArray>()
	{
		@Override
		public void onResponse(JSONArray jarray)
		{
			TrackUtils.discardMessage(String.format("Exporter.segmentsResponseListener %s", jarray));
			try {
				// send points for each segment.
				for (int i=0; i<segments.size(); i++)
				{
					JSONObject resultSegment = (JSONObject) jarray.get(i);
					
					Segment segment = segments.get(i);
					// Start position 0 sends every point, numbered from idx 0.
					JSONArray jsonpoints = getPointsJson(segment.id, 0);

					String url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId+"/segments/"+resultSegment.getString("_id")+"/points";
					JsonArrayRequest request = new JsonArrayRequest(Method.POST, url, jsonpoints, pointsListener, errorListener)
					{
						public Map<String, String> getHeaders() 
						{  
							Map<String,String> params = new HashMap<String,String>();  
							params.put("Authorization","Bearer "+accessToken);  
							return params;
						}
					};
					
					app.requestQueue.add(request);
				}
			} catch (JSONException je) {
				listener.onResult(1, je);
			}
		}
	};
	
	/**
	 * Batch mode: marks POIs done, then uploads each photo, pairing reply entry i with local POI
	 * i.
	 */
	Response.Listener<JSONArray> poisListener = new Response.Listener<JSONArray>()
	{
		@Override
		public void onResponse(JSONArray jarray)
		{
			TrackUtils.discardMessage(String.format("Exporter.poisResponseListener %s", jarray));
			poisDone = true;
			
			try {
				// send photos of each poi responses. image response will know which POI it is from.
				if (expectedPhotoCount>0)
				{
					
					// Reply indices follow the local list, so POIs without photos are skipped
					// without shifting the pairing.
					for (int i=0; i<pois.size(); i++)
					{
						final Poi poi = pois.get(i);
						
						if (poi.photo==null||poi.photo.length<=0)
							continue;
						
						JSONObject resultPoi = jarray.getJSONObject(i);
						String url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId+"/pois/"+resultPoi.getString("_id")+"/photo";
						
						JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, null, poiPhotoListener, errorListener)
						{
							@Override
							public byte[] getBody() 
							{
								return poi.photo;
							}
							
							@Override 
							public Map<String,String> getHeaders() 
							{
								Map<String,String> params = new HashMap<String,String>();
								params.put("Authorization","Bearer "+accessToken);
								return params;
							}
							
							@Override 
							public String getBodyContentType() 
						    {  
						        return "application/octet-stream";  
						    } 
						};
		    		
						app.requestQueue.add(request);
					}
				}
				else if (segments.size()<=pointsDone)
				{
				    // No photos are expected and every segment's points have already been
				    // answered, so nothing else will report success.
				    listener.onResult(0, null);
				    return;
				}

			} catch (JSONException je) {
				listener.onResult(1, je);
			}
		}
	};



	/**
	 * Batch mode: saves the new track id, then posts all POIs and all segments as two arrays whose
	 * replies are handled by poisListener and segmentsListener.
	 */
	Response.Listener<JSONObject> trackListener = new Response.Listener<JSONObject>()
	{
		@Override
		public void onResponse(JSONObject jsonTrack)
		{
			TrackUtils.discardMessage(String.format("Exporter.trackResponseListener %s", jsonTrack));
			
			try {
				serverTrackId = jsonTrack.getString("_id");
				
				// create POIs
				JSONArray poisJson = new JSONArray();
				for (int i=0; i<pois.size(); i++)
				{
					Poi poi = pois.get(i);
					if (poi.photo!=null&&poi.photo.length>0)
					{
						// Counted before any photo request exists, so poisListener and
						// poiPhotoListener can compare replies against the full total.
						expectedPhotoCount++;
					}
					
					JSONObject poiJson =poi.toJson();  
					// In batch mode the list holds every POI from 0, so i is also the track-wide
					// index.
					poiJson.put("idx", i);
					poisJson.put(poiJson);
				}
				String url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId+"/pois";
				JsonArrayRequest request = new JsonArrayRequest(Method.POST, url, poisJson, poisListener, errorListener)
				{
					public Map<String, String> getHeaders() 
					{  
						Map<String,String> params = new HashMap<String,String>();  
						params.put("Authorization","Bearer "+accessToken);  
						return params;
					}
				};
    		
				app.requestQueue.add(request);

				// create segments
				JSONArray segmentsJson = new JSONArray();
				for (int i=0; i<segments.size(); i++)
				{
					JSONObject segmentJson = new JSONObject();
					// Each segment is created with only its idx; points follow in segmentsListener
					// once the server ids are known.
					segmentJson.put("idx", i);
					segmentsJson.put(segmentJson);
				}
				
				url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId+"/segments";
				request = new JsonArrayRequest(Method.POST, url, segmentsJson, segmentsListener, errorListener)
				{
					public Map<String, String> getHeaders() 
					{  
						Map<String,String> params = new HashMap<String,String>();  
						params.put("Authorization","Bearer "+accessToken);  
						return params;
					}
				};
				
				app.requestQueue.add(request);
			} catch (JSONException je) {
				listener.onResult(1, je);
			}
		}
	};
	
	
    /**
     * Saves the POI index only after the photo is stored, so a POI whose photo failed is posted
     * again on resume.
     */
    Response.Listener<JSONObject> incrementalPoiPhotoListener = new Response.Listener<JSONObject>()
    {
    	@Override
    	public void onResponse(JSONObject jobj)
    	{
    		TrackUtils.discardMessage(String.format("Exporter.incrementalPOIPhotoResponseListener %s", jobj));
    		
    		// keep track of POI photos uploaded so far.
    		SharedPreferences.Editor prefEdit = app.prefs.edit();
    		prefEdit.putInt("CurrentServerPOIIdx", serverPoiIdx);
    		prefEdit.commit();
    		
    		sendNextPoi();
    	}
    };
    
	/**
	 * Each call does one step of the segment chain: create the first segment, send the points
	 * after serverSegmentPointIdx, move on to the next segment, or mark segments done.
	 */
	void sendNextChunk()
	{
		try {
			TrackUtils.discardMessage(String.format("incrementalSendNextChunk serverSegmentIdx=%d", serverSegmentIdx));
			// A track without segments finishes this chain at once, and success can come from here
			// if POIs are already done.
			if (segments.size()<=0)
			{
				segmentsDone = true;
				if (poisDone&&segmentsDone)
			        listener.onResult(0, null);
				return;
			}
			
			if (serverSegmentIdx<0)
			{
				// send the first segment
				serverSegmentIdx = 0;
				// The new segment has no points yet, so the next batch starts at idx 0.
				serverSegmentPointIdx = -1;
				
				String url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId+"/segments";
				JSONObject jsonSegment = new JSONObject();
				jsonSegment.put("idx", serverSegmentIdx);
				
				JsonObjectRequest request = new JsonObjectRequest(Method.POST, url, jsonSegment, incrementalSegmentListener, errorListener)
				{
					public Map<String, String> getHeaders() 
					{  
						Map<String,String> params = new HashMap<String,String>();  
						params.put("Authorization","Bearer "+accessToken);  
						return params;
					}
				};
				TrackUtils.discardMessage(String.format("incrementalSendNextChunk 1 POST %s %s", url, jsonSegment));
				app.requestQueue.add(request);
			}
			else
			{
				// serverSegmentId must belong to this segment; incrementalSegmentListener sets
				// both before calling back here.
				Segment segment = segments.get(serverSegmentIdx);
				// get rest of points of the segment and send it to the server.
				
				final int startPos = serverSegmentPointIdx<0 ? 0 : (serverSegmentPointIdx+1);
				// Example: if the saved point idx is 9, the points start at 10 and are numbered
				// 10, 11 and so on.
				JSONArray jsonpoints = getPointsJson(segment.id, startPos);
				
				// An empty batch means this segment is fully sent, so the chain either creates the
				// next segment or ends.
				if (jsonpoints.length()>0)
				{
					// Records the idx of the last point in the batch, so the next call continues
					// after it.
					serverSegmentPointIdx = ((JSONObject)jsonpoints.get(jsonpoints.length()-1)).getInt("idx");
					String url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId+"/segments/"+serverSegmentId+"/points";
					JsonArrayRequest request = new JsonArrayRequest(Method.POST, url, jsonpoints, incrementalPointsListener, errorListener)
					{
						public Map<String, String> getHeaders() 
						{  
							Map<String,String> params = new HashMap<String,String>();  
							params.put("Authorization","Bearer "+accessToken);  
							return params;
						}
					};
	    		
					TrackUtils.discardMessage(String.format("incrementalSendNextChunk 2 POST %s %s", url, jsonpoints));
					app.requestQueue.add(request);
				}
				else if (serverSegmentIdx<segments.size()-1)
				{
					// The index advances before the server replies; the reply handler saves it
					// together with the new segment's id.
					serverSegmentIdx++;
					serverSegmentPointIdx = -1;
					
					String url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId+"/segments";
					JSONObject jsonSegment = new JSONObject();
					jsonSegment.put("idx", serverSegmentIdx);

					
					JsonObjectRequest request = new JsonObjectRequest(Method.POST, url, jsonSegment, incrementalSegmentListener, errorListener)
					{
						public Map<String, String> getHeaders() 
						{  
							Map<String,String> params = new HashMap<String,String>();  
							params.put("Authorization","Bearer "+accessToken);  
							return params;
						}
					};
					TrackUtils.discardMessage(String.format("incrementalSendNextChunk 3 POST %s %s", url, jsonSegment));
					app.requestQueue.add(request);
				}
				else
				{
					// nothing more to send.
					segmentsDone = true;
			        if (poisDone&&segmentsDone)
			            listener.onResult(0, null);
				}
			}
		} catch (JSONException je) {
			listener.onResult(1, je);
		}
		
	}
	
    Response.Listener<JSONObject> incrementalSegmentListener = new Response.Listener<JSONObject>()
    {
    	@Override
    	public void onResponse(JSONObject jsonSegment)
    	{
    		TrackUtils.discardMessage(String.format("Exporter.incrementalSegmentResponseListener %s", jsonSegment));
    		
    		try {
				// After this id is stored, the next points are sent to this segment.
				serverSegmentId = jsonSegment.getString("_id");
				
				// keep track of segment progress.
				SharedPreferences.Editor prefEdit = app.prefs.edit();
				prefEdit.putString("CurrentServerSegmentId", serverSegmentId);
				// Saves the segment index, id and reset point index together, so a resumed run
				// does not mix one segment's id with another's points.
				prefEdit.putInt("CurrentServerSegmentIdx", serverSegmentIdx);
				prefEdit.putInt("CurrentServerSegmentPointIdx", serverSegmentPointIdx);
				prefEdit.commit();
				
				sendNextChunk();
	    	} catch (JSONException je) {
				listener.onResult(1, je);
			}
    	}
    };
	
	
    /**
     * Batch mode: success needs every photo and every segment's points; poisDone is already true,
     * since photos are sent only after the POI reply.
     */
    Response.Listener<JSONObject> poiPhotoListener = new Response.Listener<JSONObject>()
    {
    	@Override
    	public void onResponse(JSONObject jobj)
    	{
    		TrackUtils.discardMessage(String.format("Exporter.poiPhotoResponseListener %s", jobj));
    		
    		photosDone++;
    		// Example: with 2 expected photos and 3 segments, success fires only when photosDone
    		// reaches 2 and pointsDone reaches 3.
    		if (expectedPhotoCount<=photosDone&&segments.size()<=pointsDone)
    		{
    		    listener.onResult(0, null);
    		}
    	}
    };
	
    Response.Listener<JSONArray> pointsListener = new Response.Listener<JSONArray>()
    {
    	@Override
    	public void onResponse(JSONArray jarray)
    	{
    		TrackUtils.discardMessage(String.format("Exporter.pointsResponseListener %s", jarray));
    		
    		// One reply arrives per segment, so pointsDone reaching segments.size() means all
    		// points have been stored.
    		pointsDone++;
    		// Before the POI batch reply, poisListener is left to finish the export.
    		if (poisDone&&expectedPhotoCount<=photosDone&&segments.size()<=pointsDone)
    		{
    		    listener.onResult(0, null);
    		}
    	}
    };
	
	/**
	 * Shared by every export request; any failed request reports error 1 with the VolleyError.
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			TrackUtils.logError("Exporter.errorListener "+error.toString());
			listener.onResult(1, error);
		}
	};
	
	/**
	 * PUTs the track's JSON over the server track named in preferences; callback may be null, and
	 * a missing id gives error 1 with a null exception.
	 */
	void updateCurrentTrack(Track track, final ExportCallback callback)
	{
		loadAccessToken();

		// Reads the id from preferences instead of the field, so it works without an export
		// running in this object.
		serverTrackId = app.prefs.getString("CurrentServerTrackId", null);
		if (serverTrackId==null)
		{
			TrackUtils.logError("ERR: Exporter.updateTrack serverTrackId is null.");
			if (callback!=null)
				callback.onResult(1, null);
			return;
		}
		
		String url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId;
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, track.toJson(),
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject jobj)
					{
						TrackUtils.discardMessage(String.format("Exporter.updateTrack %s", jobj));
						if (callback!=null)
    						callback.onResult(0, null);
					}
				}, 
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError ve)
					{
						TrackUtils.logError(String.format("ERR: Exporter.updateTrack failed. %s", ve));
						if (callback!=null)
    						callback.onResult(1, ve);
					}
				})
		{
			@Override 
			public Map<String,String> getHeaders() 
			{
				Map<String,String> params = new HashMap<String,String>();
				params.put("Authorization","Bearer "+accessToken);
				return params;
			}
		};
		app.requestQueue.add(request);
	}
	
	void deleteCurrentTrack(final ExportCallback callback)
	{
		loadAccessToken();

		// Same precondition as updateCurrentTrack: without a stored server track id, only the callback is
		// told, with error 1.
		serverTrackId = app.prefs.getString("CurrentServerTrackId", null);
		if (serverTrackId==null)
		{
			TrackUtils.logError("ERR: Exporter.deleteTrack serverTrackId is null.");
			if (callback!=null)
				callback.onResult(1, new Exception("serverTrackId is null."));
			return;
		}
		
		String url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId;
		// The empty JSONObject is sent as the body of the DELETE request.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, new JSONObject(),
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject jobj)
					{
						if (callback!=null)
    						callback.onResult(0, null);
					}
				}, 
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError ve)
					{
						TrackUtils.logError(String.format("ERR: Exporter.deleteTrack failed. %s", ve));
						if (callback!=null)
    						callback.onResult(1, ve);
					}
				})
		{
			@Override 
			public Map<String,String> getHeaders() 
			{
				Map<String,String> params = new HashMap<String,String>();
				params.put("Authorization","Bearer "+accessToken);
				return params;
			}
		};
		app.requestQueue.add(request);
	}
	
	
	/**
	 * PUTs the live position to the server track's current_point resource; the callback is
	 * optional.
	 */
	void sendCurrentPoint(TrackPoint tpoint, final ExportCallback callback)
	{
		loadAccessToken();

		serverTrackId = app.prefs.getString("CurrentServerTrackId", null);
		if (serverTrackId==null)
		{
			TrackUtils.logError("ERR: Exporter.sendCurrentPoint serverTrackId is null.");
			if (callback!=null)
				callback.onResult(1, new Exception("serverTrackId is null."));
			return;
		}
		
		String url = TrackUtils.baseUrl() + "/tracks/"+serverTrackId+"/current_point";
		// A null point sends an empty object instead of skipping the request.
		JSONObject jsonpoint = tpoint == null ? new JSONObject() : tpoint.toJSONObject();
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, jsonpoint,
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject jobj)
					{
						TrackUtils.discardMessage(String.format("Exporter.sendCurrentPoint %s", jobj));
						if (callback!=null)
    						callback.onResult(0, null);
					}
				}, 
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError ve)
					{
						TrackUtils.logError(String.format("ERR: Exporter.sendCurrentPoint failed. %s", ve));
						if (callback!=null)
    						callback.onResult(1, ve);
					}
				})
		{
			@Override 
			public Map<String,String> getHeaders() 
			{
				Map<String,String> params = new HashMap<String,String>();
				params.put("Authorization","Bearer "+accessToken);
				return params;
			}
		};
		app.requestQueue.add(request);
	}
	
	
	/**
	 * Collects the segment's points from startPos as JSON and numbers them startPos, startPos+1
	 * and so on in visit order; for example, start 10 with three points gives idx 10, 11 and 12.
	 */
	JSONArray getPointsJson(long segmentId, int startPos)
	{
		final JSONArray jsonpoints = new JSONArray();
		
		app.database.forEachPoint(segmentId, startPos, new TrackDatabase.PointVisitor()
		{
			@Override
			public boolean visit(TrackPoint point)
			{
				JSONObject jsonPoint = point.toJSONObject();
				jsonpoints.put(jsonPoint);
				return true;
			}
		});
		
		// fill in idx
		for (int i=0; i<jsonpoints.length(); i++)
		{
			// A failure to set idx is only printed, so that point is sent without idx.
			try {
				((JSONObject)jsonpoints.get(i)).put("idx", startPos+i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonpoints;
	}
	
	/**
	 * Resets in-memory state only; stored progress stays, so startIncrementalExport can still
	 * resume from it.
	 */
	void resetState()
	{
		loadAccessToken();

		serverTrackId = null;
		serverSegmentId = null;
		serverPoiIdx = 0;
		serverSegmentIdx = 0;
		serverSegmentPointIdx = 0;
		pois.clear();
		segments.clear();
		expectedPhotoCount = 0;
		photosDone = 0;
		pointsDone = 0;
		poisDone = false;
		segmentsDone = false;
		poiOffset = 0;
	}
	
	/**
	 * Clears both memory and stored progress, so the next incremental export creates a new server
	 * track.
	 */
	void clearProgress()
	{
		resetState();
		
		SharedPreferences.Editor prefEdit = app.prefs.edit();
		// Passing null to putString removes the key, so later reads fall back to their null
		// default.
		prefEdit.putString("CurrentServerTrackId", null);
		prefEdit.putString("CurrentServerSegmentId", null);
		prefEdit.putInt("CurrentServerPOIIdx", -1);
		prefEdit.putInt("CurrentServerSegmentIdx", -1);
		prefEdit.putInt("CurrentServerSegmentPointIdx", -1);
		prefEdit.commit();
	}

}
