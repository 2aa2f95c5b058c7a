/*
 * Keeps a list of closed IPv4 ranges held as long values. Callers add addresses, ranges or
 * address/mask pairs, and each one has any configured exclusion ranges cut out of it. combine then
 * sorts and merges the list. containtsIP expects that sorted, merged list, and makeRouteTable
 * turns each range into CIDR blocks through SPIPUtil. Exclusions only filter ranges pushed after
 * setExclusions is called.
 */
package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * IP 集合类
 */
public class SPIPPool
{

	public final static long MULTICAST_MIN = 0xE0000000L; // 224.0.0.0

	public final static long MULTICAST_MAX = 0xEFFFFFFFL; // 239.255.255.255

	public final static long LOOPBACK_MIN = 0x7F000000L; // 127.0.0.0

	public final static long LOOPBACK_MAX = 0x7FFFFFFFL; // 127.255.255.255

	/**
	 * Ranges added so far; unsorted and possibly overlapping until combine runs.
	 */
	private List<SPIPRange> pool;

	/**
	 * Ranges cut out of every later push; filled only through setExclusions.
	 */
	private List<SPIPRange> exclusions;

	public SPIPPool()
	{
		pool = new ArrayList<SPIPRange>();
		exclusions = new ArrayList<SPIPRange>();
	}

	/**
	 * 系统内部集合, 逆向解析时要避开
	 */
	public static SPIPPool exclusionPool()
	{
		// The new pool has no exclusions, so all three entries are kept as pushed; combine then
		// returns them sorted and merged.
		SPIPPool pool = new SPIPPool();
		pool.pushIPRange(LOOPBACK_MIN, LOOPBACK_MAX);
		pool.pushIPRange(MULTICAST_MIN, MULTICAST_MAX);
		pool.pushIP("203.0.113.126");
		return pool.combine();
	}

	public List<SPIPRange> getIPRanges()
	{
		// Returns the live list, so later pushes or combine calls show through the same reference.
		return pool;
	}

	public void clear()
	{
		// Only the collected ranges are dropped; exclusions stay in force for later pushes.
		pool.clear();
	}

	public SPIPPool setExclusions(List<SPIPRange> exclusions)
	{
		// The caller's list is copied, so later changes to that list do not affect this pool; null
		// just removes all exclusions.
		this.exclusions.clear();
		if (exclusions != null)
			this.exclusions.addAll(exclusions);
		return this;
	}

	public SPIPPool pushIP(String ip)
	{
		return pushIP(SPIPUtil.ipToLong(ip));
	}

	public SPIPPool pushIP(long ip)
	{
		return pushIPRange(ip, ip);
	}

	public SPIPPool pushIPRange(String from, String to)
	{
		return pushIPRange(SPIPUtil.ipToLong(from), SPIPUtil.ipToLong(to));
	}

	public SPIPPool pushIPMask(String ip, String mask)
	{
		// SPIPUtil derives the first and last address of the network given by address and mask;
		// that span is filtered like any other range.
		long ip_long = SPIPUtil.ipToLong(ip);
		long mask_long = SPIPUtil.ipToLong(mask);
		return pushIPRange(SPIPUtil.getStartAddress(ip_long, mask_long), SPIPUtil.getEndAddress(ip_long, mask_long));
	}

	/**
	 * 添加IP段(闭合区间)
	 * 
	 * @param from 起始IP
	 * @param to 终止IP
	 */
	public SPIPPool pushIPRange(long from, long to)
	{
		// Negative or reversed bounds are ignored; this also ends the recursion below when an
		// exclusion covers the start or end of the range.
		if (from >= 0 && from <= to) // 有效IP段
		{
			for (SPIPRange range : exclusions)
			{
				// Each piece is pushed again, so it is checked against every exclusion, earlier
				// ones included. Example: pushing 10..20 with exclusion 15..17 adds 10..14 and
				// 18..20; with exclusion 5..25 both pieces are reversed and nothing is added.
				if (range.isIntersecting(from, to)) // 存在IP段重叠
				{
					pushIPRange(from, range.start - 1); // 可添加前半段
					// If the exclusion ends at or after to, this part is empty and is dropped.
					pushIPRange(range.end + 1, to); // 可添加后半段
					return this;
				}
			}
			pool.add(new SPIPRange(from, to));
		}
		return this;
	}

	/**
	 * 合并IP段
	 */
	public SPIPPool combine()
	{
		// Works on a copy of the list, but the SPIPRange objects are shared with pool and changed
		// in place.
		List<SPIPRange> ranges = new ArrayList<SPIPRange>(pool);

		// 排序
		Collections.sort(ranges);
		// The merge relies on the sort placing ranges by ascending start. Entry i absorbs each
		// following entry that overlaps or touches it and marks that entry removed with -1; the
		// inner loop stops at the first gap. Example: 1..5, 6..9, 20..30 gives 1..9 (5 + 1 >= 6)
		// and 20..30.
		for (int i = 0; i < ranges.size(); i = i + 1)
		{
			for (int j = i + 1; j < ranges.size(); j = j + 1)
			{
				// A removed entry on either side is skipped; when i itself is removed, all its j
				// iterations fall through here.
				if (ranges.get(j).start < 0 || ranges.get(i).end < 0)
				{

				}
				else
				{
					if (ranges.get(i).end + 1 >= ranges.get(j).start) // 存在IP段重叠, 可合并
					{
						ranges.get(i).end = Math.max(ranges.get(i).end, ranges.get(j).end); // 合并
						ranges.get(j).start = ranges.get(j).end = -1; // 删除
					}
					else
					{
						break; // 无重叠, 不需要比较了
					}
				}
			}
		}
		// Rebuilds pool from the sorted copy, leaving out entries marked removed.
		pool.clear();
		for (SPIPRange range : ranges)
		{
			if (range.start >= 0)
				pool.add(range);
		}
		return this;
	}

	/**
	 * 制作路由表
	 */
	public List<SPIPCIDR> makeRouteTable()
	{
		// One table collects the CIDR blocks of all ranges, in pool order.
		List<SPIPCIDR> table = new ArrayList<SPIPCIDR>();
		for (SPIPRange range : pool)
		{
			SPIPUtil.ipRangeToCIDR(table, range.start, range.end);
		}
		return table;
	}

	public boolean containtsIP(long ip)
	{
		// The early exit assumes ascending, non-overlapping ranges as left by combine; the first
		// range starting above the address ends the search with false.
		for (SPIPRange range : pool)
		{
			if (ip < range.start)
			{
				break;
			}
			else if (ip > range.end)
			{
			}
			else
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		// Each range prints as start-end followed by a comma, the last one included.
		StringBuilder builder = new StringBuilder();
		builder.append("SPIPPool[");
		for (SPIPRange range : pool)
		{
			builder.append(SPIPUtil.longToIP(range.start)).append("-");
			builder.append(SPIPUtil.longToIP(range.end)).append(",");
		}
		builder.append("]");
		return builder.toString();
	}
}
