segment data
