/*
 * Holds the static word lists that the parameter interceptor matches tokens against, built once in
 * a static initializer. Each source string is split on the full-width comma '，' (not the ASCII
 * one), trimmed, emptied of blank pieces and lowercased, except the ignore-key list, which keeps
 * its case. The getters return the live shared lists themselves, so changing one affects every
 * later check.
 */
package com.evdelia.portal.config.interceptor;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 参数校验拦截器敏感字符配置
 *
 */

public class SensitiveWordsConfig {
	//sql脚本敏感词汇
	private static List<String> filterKeywords = Lists.newArrayList();
	//sql一体词汇
	private static List<String> filterKeywordsNoSpace = Lists.newArrayList();
	//特殊符号
	private static List<String> filterCharacter = Lists.newArrayList();
	//URL地址相应特殊字符
	private static List<String> filterCharacterUrl = Lists.newArrayList();
	//忽略字段
	private static List<String> ignoreKey = Lists.newArrayList();
	
	static {
		// The trailing full-width comma leaves an empty piece, which omitEmptyStrings drops.
		String keywordStr = "and，exec，count，chr，mid，master，or，truncate，char，declare，join，";
		// Entries are lowercased because the checker lowercases tokens before its substring test
		// and compares the other lists ignoring case.
		filterKeywords.addAll(
				Splitter.on('，').trimResults().omitEmptyStrings().splitToList(keywordStr).stream()
						.map(String::toLowerCase).collect(Collectors.toList()));
		
		String keywordStrNoSpace = "insert，select，delete，update，create，drop，";
		filterKeywordsNoSpace.addAll(
				Splitter.on('，').trimResults().omitEmptyStrings().splitToList(keywordStrNoSpace).stream()
						.map(String::toLowerCase).collect(Collectors.toList()));
		
		String characterStr = "<，>，/*，*/，’，|，;，&，$，\"，(，)，+，0x0d，0x0a，'";
		filterCharacter.addAll(
				Splitter.on('，').trimResults().omitEmptyStrings().splitToList(characterStr).stream()
						.map(String::toLowerCase).collect(Collectors.toList()));
		
		String characterStrURL = "<，>，/*，*/，|，;，$，\"，(，)，+，0x0d，0x0a，'";
		filterCharacterUrl.addAll(
				Splitter.on('，').trimResults().omitEmptyStrings().splitToList(characterStrURL).stream()
						.map(String::toLowerCase).collect(Collectors.toList()));
		
		String ignoreKeyStr = "orderBy，content，whereContent，functionContent，fromContent，auditField，otherAudit";
		// Case is kept here because the interceptor looks up parameter and field names with
		// List.contains, which is case-sensitive.
		ignoreKey.addAll(Splitter.on('，').trimResults().omitEmptyStrings().splitToList(ignoreKeyStr));
	}
	
	public static List<String> getFilterKeywords() {
		return filterKeywords;
	}
	
	public static List<String> getFilterCharacter() {
		return filterCharacter;
	}
	
	public static List<String> getFilterKeywordsNoSpace() { return filterKeywordsNoSpace; }
	
	public static List<String> getFilterCharacterUrl() {
		return filterCharacterUrl;
	}
	
	public static List<String> getIgnoreKey() {
		return ignoreKey;
	}
	
}
