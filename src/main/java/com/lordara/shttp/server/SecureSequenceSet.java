package com.lordara.shttp.server;

import java.io.Serializable;

/**
 * 시작 및 끝 지점으로 이루어진 구간을 저장하는 객체.
 */
public class SecureSequenceSet implements Serializable{

	/** 구간이 시작되는 지점 */
	public int start = 0;
	/** 구간이 끝나는 지점 */ 
	public int end = 0;

	/**
	 * No check that start <= end. With start 5 and end 3, checkValid returns -1 for every value.
	 */
	public SecureSequenceSet(int start,int end){

		this.start = start;
		this.end = end;
	}

	/**
	 *  값이 구간 안에 있는지와 그 위치를 확인한다.
	 *  구간 밖이면 -1, 시작이자 끝이면 0, 시작이면 1, 끝이면 2, 그 사이면 3 을 돌려준다.
	 */
	public int checkValid(int rseq){

		// Example for (2,4): 2 gives 1, 3 gives 3, 4 gives 2, 5 gives -1. For (4,4), 4 gives 0.
		if ( start > rseq || end < rseq ) return -1;
		boolean isStart = (start == rseq);
		boolean isEnd = (end == rseq);
		if ( isStart && isEnd ) { // 시작과 끝이 모두 일치
			return 0;
		}else if ( isStart ){                                 // 시작 지점만 일치
			return 1;
		}else if ( isEnd ){                                 // 끝 지점만 일치
			return 2;
		}else{
			return 3; // 시작과 끝 사이
		}
	} 
	
}
