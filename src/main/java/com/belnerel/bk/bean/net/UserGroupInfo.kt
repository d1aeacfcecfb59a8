/*
 * Jackson maps each bk_ key onto a property to build one group's data from the server response.
 * group starts as a new Group rather than null, so it has a value before Jackson sets it. The four
 * lists start as null and stay null when their keys are absent.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.GroupMemberNew
import com.belnerel.bk.db.table.Project
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One of the user's groups with its members, book sets, books and projects.
 */
class UserGroupInfo {
    @JsonProperty("bk_group")
    var group: Group = Group()

    @JsonProperty("bk_group_member_new")
    var groupMemberNews: List<GroupMemberNew>? = null

    @JsonProperty("bk_book_set")
    var bookSets: List<BookSet>? = null

    @JsonProperty("bk_book")
    var books: List<Book>? = null

    @JsonProperty("bk_project")
    var projects: List<Project>? = null
}
