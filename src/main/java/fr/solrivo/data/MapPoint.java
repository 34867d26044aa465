/*
 * Holds one point placed on a map, read from the JSON keys map_x, map_y and map_idx, where map_idx
 * is the index of the map it belongs to.
 */
package fr.solrivo.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MapPoint implements Serializable {
	
	@JsonProperty("map_x") 
	public double mapX;
	
	@JsonProperty("map_y") 
	public double mapY;
	
	@JsonProperty("map_idx") 
	public int mapIdx;
	
	String pinFilename;
	String title;
	
	public double getMapX() {
		return mapX;
	}
	
	public double getMapY() {
		return mapY;
	}
	
	public int getMapIdx() {
		return mapIdx;
	}
	
	@Override
	public String toString() {
		// Prints with two decimals, for example x:12.50 y:3.00 map idx:2.
		return String.format("x:%.2f y:%.2f map idx:%d", mapX, mapY, mapIdx);
	}
	
}
