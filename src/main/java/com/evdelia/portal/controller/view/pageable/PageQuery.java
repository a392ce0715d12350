/*
 * Paging request wrapping a filter bean; by default it asks for page 1 of 10 rows.
 */
package com.evdelia.portal.controller.view.pageable;

import lombok.Data;

/**
 * 分页查询参数
 */
@Data
public class PageQuery<T> {

    private int currentPage = 1;

    private int pageSize = 10;

    private T queryBean;
}
